/*
 * Persists the chosen mode as its wire string in private preferences. get reads it back through
 * AgentMode.parse, so an absent or unrecognised value yields AUTO.
 */
package com.example.itemfinder.service

import android.content.Context
import android.content.SharedPreferences

/**
 * 代理档持久化。SharedPreferences 存 wire 值，未存或无法识别时为 [AgentMode.AUTO]。
 */
object AgentModePrefs {
    private const val PREFS = "agent_mode_prefs"
    private const val KEY_MODE = "agent_mode"

    fun get(context: Context): AgentMode {
        val wire = prefs(context).getString(KEY_MODE, null)
        return AgentMode.parse(wire)
    }

    fun set(context: Context, mode: AgentMode) {
        // apply writes to disk asynchronously, but a later get in the same process already sees
        // the new value.
        prefs(context).edit().putString(KEY_MODE, mode.wire).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
