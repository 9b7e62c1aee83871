/*
 * Keeps the user's nickname in its own private preferences file and reads it through a default, so
 * callers always get a non-null string. Whether a nickname was ever saved depends on whether the
 * key is present, not on its value.
 */
package com.example.itemfinder.ui.util

import android.content.Context
import android.content.SharedPreferences

/**
 * 用户偏好管理器，用于管理用户昵称等偏好设置。
 *
 * <p>使用 SharedPreferences 持久化存储用户自定义设置。</p>
 *
 * @param context 应用上下文，用于获取 SharedPreferences。
 */
class UserPreferencesManager(context: Context) {

    companion object {
        /** 存储用户偏好的 SharedPreferences 文件名 */
        private const val PREFS_NAME = "user_preferences"

        /** 存储用户昵称的键名 */
        private const val KEY_NICKNAME = "user_nickname"

        /** 默认昵称 */
        private const val DEFAULT_NICKNAME = "当前用户"
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** 用户昵称，未设置时为默认昵称。 */
    var nickname: String
        get() = prefs.getString(KEY_NICKNAME, DEFAULT_NICKNAME) ?: DEFAULT_NICKNAME
        set(value) {
            // Any string, including an empty one, is saved and then counts as custom.
            prefs.edit().putString(KEY_NICKNAME, value).apply()
        }

    /** 检查是否已有自定义昵称 */
    fun hasCustomNickname(): Boolean {
        // True even when the stored text equals the default, because only the key's presence is
        // checked.
        return prefs.contains(KEY_NICKNAME)
    }

    /** 清除昵称 */
    fun clearNickname() {
        // After removal the getter returns the default again and hasCustomNickname becomes false.
        prefs.edit().remove(KEY_NICKNAME).apply()
    }
}
