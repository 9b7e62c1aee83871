/*
 * Persists an integer theme id and applies the matching style to an activity. applyCurrentTheme
 * records the id it applied, so isThemeChanged can compare it with the stored value to detect a
 * stale style. toggleTheme writes the opposite id, applies it and recreates the activity. The
 * record lives in the instance, so change detection works only when the same ThemeManager both
 * applied the theme and is later asked.
 */
package com.example.itemfinder.ui.theme

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.example.itemfinder.R

/**
 * 主题管理器，用于管理应用主题的设置和切换。
 *
 * <p>支持两种主题：暖色（THEME_WARM）和中性（THEME_NEUTRAL）。
 * 用户设置通过 SharedPreferences 持久化，支持运行时切换。</p>
 *
 * @param preferences 用于持久化主题设置的 SharedPreferences 实例。
 */
class ThemeManager(private val preferences: SharedPreferences) {

    // 从 Context 取本应用主题使用的那份 SharedPreferences。
    constructor(context: android.content.Context) :
        this(context.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE))

    // 上次应用到 Activity 的主题；null 表示尚未应用过。
    private var appliedTheme: Int? = null

    /** 当前设置的主题类型。@return THEME_WARM 或 THEME_NEUTRAL，默认为 THEME_WARM。 */
    val currentTheme: Int
        get() = preferences.getInt(KEY_THEME, THEME_WARM)

    /** 设置主题类型。@param themeType THEME_WARM 或 THEME_NEUTRAL。 */
    fun setTheme(themeType: Int) {
        // Stores the value as given; an id other than the two constants is kept, but
        // applyCurrentTheme then sets no style.
        preferences.edit().putInt(KEY_THEME, themeType).apply()
    }

    /**
     * 主题是否已变化（当前持久化主题 ≠ 上次应用的主题）。
     * 首次应用前(appliedTheme==null)视为未变化。
     */
    fun isThemeChanged(): Boolean =
        appliedTheme != null && appliedTheme != currentTheme

    /** 记录并返回当前主题，作为"已应用的主题"。 */
    internal fun recordAppliedTheme(): Int {
        // Reading currentTheme once makes the recorded id and the returned id identical, even if
        // the preference changes in between.
        val theme = currentTheme
        appliedTheme = theme
        return theme
    }

    /** 应用当前主题类型到 Activity（根据持久化设置选择主题样式）。 */
    fun applyCurrentTheme(activity: Activity) {
        // A style set on an activity takes effect only before its views are inflated; an unknown
        // id sets no style but is still recorded as applied.
        when (recordAppliedTheme()) {
            THEME_WARM -> activity.setTheme(R.style.Theme_ItemFinder_Warm)
            THEME_NEUTRAL -> activity.setTheme(R.style.Theme_ItemFinder_Neutral)
        }
    }

    /** 切换为另一种主题（在两种主题之间切换）。 */
    fun toggleTheme(activity: Activity) {
        // Any id other than THEME_WARM, including an unknown one, toggles to THEME_WARM.
        val newTheme = if (currentTheme == THEME_WARM) THEME_NEUTRAL else THEME_WARM
        setTheme(newTheme)
        // Applying before recreate records the new id, so isThemeChanged stays false for this
        // instance afterwards.
        applyCurrentTheme(activity)
        activity.recreate() // 重新创建 Activity 以应用新主题
    }

    companion object {
        /** 中性主题常量 */
        const val THEME_NEUTRAL = 1

        /** 暖色主题常量 */
        const val THEME_WARM = 0

        /** 存储主题设置的 SharedPreferences 文件名 */
        private const val PREF_NAME = "theme_preferences"

        /** 存储当前主题类型的键名 */
        private const val KEY_THEME = "current_theme"
    }
}
