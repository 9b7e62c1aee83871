/*
 * Keeps three boolean flags for the onboarding overlay and the home-style hint in a private
 * SharedPreferences file; each flag reads false until it is set. Every call opens the file from
 * the given context. Writes use apply, so they reach disk asynchronously but later reads in the
 * same process already see them.
 */
package com.example.itemfinder.ui.widget

import android.content.Context

/**
 * 首次引导（Coach Mark）与首页风格提示的 SharedPreferences 标记。
 */
object CoachMarkPrefs {

    private const val PREFS = "coach_mark_prefs"
    /**
     * These keys are read and written only here, and reset clears all three at once.
     */
    private const val KEY_MAIN_SEEN = "main_coach_seen"

    /** 风格提示是否已展示过。 */
    private const val KEY_STYLE_HINT_SHOWN = "home_style_hint_shown"

    /** 用户是否曾显式选择过首页风格。 */
    private const val KEY_STYLE_PICKED = "home_style_picked"

    /** Coach Mark 是否已看过。 */
    fun hasSeen(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_MAIN_SEEN, false)

    /** 标记 Coach Mark 已看过。 */
    fun markSeen(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_MAIN_SEEN, true)
            .apply()
    }

    /** 跳过引导：同时标记 Coach Mark 已看过与风格提示已展示。 */
    fun markSkipped(context: Context) {
        // Both flags go through one editor, so a single apply stores them together;
        // KEY_STYLE_PICKED is left untouched.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_MAIN_SEEN, true)
            .putBoolean(KEY_STYLE_HINT_SHOWN, true)
            .apply()
    }

    /** 用户是否曾显式选择过首页风格。 */
    fun hasPickedStyle(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_STYLE_PICKED, false)

    /** 标记用户已显式选择过首页风格。 */
    fun markStylePicked(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_STYLE_PICKED, true)
            .apply()
    }

    /** 风格提示是否已展示过。 */
    fun hasShownStyleHint(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_STYLE_HINT_SHOWN, false)

    /** 标记风格提示已展示。 */
    fun markStyleHintShown(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_STYLE_HINT_SHOWN, true)
            .apply()
    }

    /** 清除全部标记。 */
    fun reset(context: Context) {
        // Removing the keys, rather than writing false, returns each read to its default of false.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_MAIN_SEEN)
            .remove(KEY_STYLE_PICKED)
            .remove(KEY_STYLE_HINT_SHOWN)
            .apply()
    }
}
