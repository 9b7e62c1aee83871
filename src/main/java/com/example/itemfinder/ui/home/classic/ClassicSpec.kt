/*
 * Holds the layout numbers for the classic home screen, plus one helper that picks a phrase to
 * emphasize in a tip. Sizes with _DP and _SP suffixes are multiples of a 16-unit base. _LINE
 * values are line-height multipliers, _TRACKING values are letter spacing, and _MAX_CH values are
 * character counts. Every constant is fixed at compile time from REM, so changing REM rescales all
 * of them at once.
 */
package com.example.itemfinder.ui.home.classic

object ClassicSpec {

    /**
     * Base unit for every _DP and _SP value: for example, STAGE_SIDE_DP = 1.125 × 16 = 18 and
     * KV_PAD_DP = 0.375 × 16 = 6.
     */
    private const val REM = 16f

    const val STAGE_TOP_DP = 0.875f * REM
    const val STAGE_SIDE_DP = 1.125f * REM
    const val STAGE_GAP_DP = 0.6875f * REM
    const val CARD_PADDING_DP = 0.875f * REM
    const val CARD_HEAD_GAP_DP = 0.6875f * REM
    const val CARD_TITLE_SP = 0.77f * REM
    const val CARD_SUB_SP = 0.62f * REM
    const val CARD_SUB_TRACKING = 0.05f
    const val LISTEN_SP = 1.02f * REM
    const val LISTEN_LINE = 1.5f
    const val RESULT_TOP_DP = 1.125f * REM
    const val LEAD_SP = 0.9f * REM
    const val LEAD_LINE = 1.45f
    const val LEAD_MAX_CH = 22
    const val KV_KEY_SP = 0.63f * REM
    const val KV_KEY_TRACKING = 0.04f
    const val KV_VALUE_SP = 0.79f * REM
    const val KV_PAD_DP = 0.375f * REM
    const val CHIP_SP = 0.68f * REM
    const val CHIP_PAD_V_DP = 0.1875f * REM
    const val CHIP_PAD_H_DP = 0.5625f * REM
    const val CHIP_TRACKING = 0.04f
    const val CHIP_WASH_ALPHA = 0.12f
    const val CHIP_RADIUS_DP = 999f
    const val UNDO_TEXT_SP = 0.75f * REM
    const val UNDO_RADIUS_DP = 0.6875f * REM
    const val UNDO_PAD_V_DP = 0.6875f * REM
    const val UNDO_PAD_H_DP = 0.8125f * REM
    const val UNDO_ACTION_SP = 0.73f * REM
    const val UNDO_ACTION_TRACKING = 0.04f
    const val UNDO_TRACK_DP = 0.125f * REM
    const val HINT_LINE = 1.5f
    const val HINT_SP = 0.76f * REM

    const val DOCK_BOTTOM_DP = 1.375f * REM
    const val DOCK_BOTTOM_LIFTED_DP = 2.375f * REM
    const val DOCK_SIDE_DP = 1.25f * REM
    const val DOCK_GAP_DP = 0.625f * REM
    const val DOCK_GAP_ROOMY_DP = 1.25f * REM
    const val FAB_SHADOW_ALPHA = 0.7f
    const val NAV_ICON_DP = 1.0f * REM
    const val NAV_TITLE_SP = 0.84f * REM
    const val NAV_SIDE_DP = 1.0f * REM
    const val NAV_RULE_DP = 1f

    const val TIP_SP = 0.76f * REM
    const val TIP_LINE = 1.45f
    const val TIP_MIN_EM = 2.2f
    const val TIP_MAX_CH = 26

    const val LISTEN_MAX_CH = 22

    const val HINT_MAX_CH = 24

    /**
     * Phrases are checked in this list order, not by where they occur in the text.
     */
    private val TIP_EMPHASIS = listOf("说一句短的", "松手")

    /**
     * Returns the index range of the first listed phrase found in the text, or null if none
     * appears. If both phrases are present, the first list entry wins even when it occurs later in
     * the text.
     */
    fun tipEmphasis(text: CharSequence): IntRange? {
        for (word in TIP_EMPHASIS) {
            val start = text.indexOf(word)
            // The range is end-exclusive: a two-character phrase found at index 5 yields 5..6.
            if (start >= 0) return start until start + word.length
        }
        return null
    }
}
