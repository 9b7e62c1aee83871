/*
 * Stores the chosen text size tier as a string in a private preferences file and maps it to a
 * multiplier. BaseActivity calls the static scaleFactorFrom while attaching its context, before
 * any instance exists. Instances wrap the same file and key so settings screens can read and write
 * the tier. Both paths resolve through scaleFactorOf, so a missing, null or unknown string becomes
 * 1.0.
 */
package com.example.itemfinder.ui.theme

import android.content.Context
import android.content.SharedPreferences

/**
 * 字体大小管理器，用于在 SharedPreferences 中存取用户选择的字号档位。
 *
 * <p>管理统一的 small | medium | large 档位，供 [BaseActivity] 缩放界面所有文字。
 * 默认值为 medium。</p>
 *
 * @param context 用于获取 SharedPreferences 的上下文。
 */
class FontSizeManager(private val context: Context) {

    /**
     * The public name and key constants hold the same strings as the private ones, so code reading
     * the file directly sees the same entry.
     */
    companion object {
        /** 存储字体大小的 SharedPreferences 文件名 */
        private const val PREFS_NAME = "font_size_prefs"

        /** 存储字体大小的 SharedPreferences 文件名（对外可见） */
        const val PREFS_NAME_PUBLIC = "font_size_prefs"

        /** 存储字体大小的键名 */
        private const val KEY_FONT_SIZE = "font_size"

        /** 存储字体大小的键名（对外可见） */
        const val KEY_FONT_SIZE_PUBLIC = "font_size"

        /** 小号档位 */
        const val FONT_SIZE_SMALL = "small"

        /** 中号档位（默认） */
        const val FONT_SIZE_MEDIUM = "medium"

        /** 大号档位 */
        const val FONT_SIZE_LARGE = "large"

        /** 各档位对系统 fontScale 的叠加系数。 */
        const val SCALE_SMALL = 0.8f
        const val SCALE_MEDIUM = 1.0f
        const val SCALE_LARGE = 1.2f

        /**
         * 从持久化偏好中读取当前缩放系数，供 Activity 在 [android.app.Activity.attachBaseContext]
         * 中乘到系统 fontScale 上。
         */
        fun scaleFactorFrom(context: Context): Float =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_FONT_SIZE, FONT_SIZE_MEDIUM)
                .let { scaleFactorOf(it ?: FONT_SIZE_MEDIUM) }

        /** 返回给定档位的缩放系数，未知档位按中号处理。 */
        fun scaleFactorOf(fontSize: String): Float = when (fontSize) {
            // Example: stored "large" gives 1.2, so a system fontScale of 1.0 becomes 1.2; "LARGE"
            // does not match, because the comparison is case-sensitive, and falls to 1.0.
            FONT_SIZE_SMALL -> SCALE_SMALL
            FONT_SIZE_LARGE -> SCALE_LARGE
            else -> SCALE_MEDIUM
        }
    }

    /**
     * Opened once per instance; it uses the same file and key as scaleFactorFrom, so both read the
     * same stored tier.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * 获取当前选择的字体大小档位。
     * @return [FONT_SIZE_SMALL]、[FONT_SIZE_MEDIUM] 或 [FONT_SIZE_LARGE]，未设置时默认为 [FONT_SIZE_MEDIUM]。
     */
    fun getCurrentFontSize(): String =
        prefs.getString(KEY_FONT_SIZE, FONT_SIZE_MEDIUM) ?: FONT_SIZE_MEDIUM

    /**
     * 设置字体大小档位。
     * @param fontSize 档位值，应为 [FONT_SIZE_SMALL]、[FONT_SIZE_MEDIUM] 或 [FONT_SIZE_LARGE] 之一。
     */
    fun setFontSize(fontSize: String) {
        // apply writes asynchronously, and the value is not checked: any string is stored, and
        // scale lookups treat unknown ones as medium. Open activities keep their old scale until
        // recreated.
        prefs.edit().putString(KEY_FONT_SIZE, fontSize).apply()
    }

    /** 当前档位对应的缩放系数（[scaleFactorFrom] 的实例便捷版，语义一致）。 */
    fun getScaleFactor(): Float = scaleFactorOf(getCurrentFontSize())
}
