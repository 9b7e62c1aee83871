/*
 * Answers the intro's questions from plain flags and HomeStyle entries, with no Android state.
 * choices and initialChoice both honour the available flag. shouldShowUpgradeHint requires all
 * four conditions: a seen coach mark with no hint shown yet still gives false if a style was
 * picked.
 */
package com.example.itemfinder.ui.home

/**
 * Pure decisions for the Home style intro, kept free of Android/View types.
 */
object HomeStyleIntro {

    const val PICK_STEPS = 1

    /**
     * Which tile the intro starts on: the current style if it is available, otherwise
     * [HomeStyle.DEFAULT].
     */
    fun initialChoice(current: HomeStyle): HomeStyle =
        current.takeIf { it.available } ?: HomeStyle.DEFAULT

    /** Every available style, in picker display order. */
    fun choices(): List<HomeStyle> = HomeStyle.entries.filter { it.available }

    /** Whether onboarding should still offer appearance selection. */
    fun shouldPick(stylePicked: Boolean): Boolean = !stylePicked

    /**
     * The upgrade hint shows only after the coach mark was seen, when it hasn't been shown yet
     * and no style was picked or chosen.
     */
    fun shouldShowUpgradeHint(
        coachSeen: Boolean,
        hintShown: Boolean,
        stylePicked: Boolean,
        styleChosen: Boolean,
    ): Boolean =
        coachSeen && !hintShown && !stylePicked && !styleChosen
}
