/*
 * Keeps one string key in a private preferences file, always opened through the application
 * context. get decodes the key through HomeStyle.resolve, and set writes only when the resolved
 * style would change.
 */
package com.example.itemfinder.ui.home

import android.content.Context

/**
 * Stores which [HomeStyle] the Home tab renders, in SharedPreferences.
 */
object HomeStylePrefs {
    private const val PREFS = "home_style_prefs"
    /**
     * hasChosen tests only for this key's presence, so a stored unknown key counts as chosen even
     * though get returns DEFAULT.
     */
    private const val KEY_STYLE = "home_style"

    /** The stored style, or [HomeStyle.DEFAULT] if none was ever chosen. */
    fun get(context: Context): HomeStyle =
        HomeStyle.resolve(prefs(context).getString(KEY_STYLE, null))

    /** Whether the user has explicitly chosen a style before, or is still on implicit [HomeStyle.DEFAULT]. */
    fun hasChosen(context: Context): Boolean = prefs(context).contains(KEY_STYLE)

    /**
     * Persists [style] when it is available and differs from the current one.
     *
     * @return whether the preference changed.
     */
    fun set(context: Context, style: HomeStyle): Boolean {
        if (!style.available) return false
        // The comparison uses the resolved value, so setting CLASSIC with nothing stored writes
        // nothing and leaves hasChosen false.
        if (style == get(context)) return false
        // apply updates the in-memory value at once, so the next get already sees the new style.
        prefs(context).edit().putString(KEY_STYLE, style.key).apply()
        return true
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
