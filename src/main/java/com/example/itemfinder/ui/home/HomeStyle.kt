/*
 * Each style carries a persisted key, label, description, preview drawable and availability flag.
 * The companion's resolve turns a stored key back into an entry.
 */
package com.example.itemfinder.ui.home

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.example.itemfinder.R

/**
 * The Home tab's presentation styles.
 *
 * [available] decides whether the picker offers a style. [previewRes] is this style's preview
 * drawable.
 */
enum class HomeStyle(
    val key: String,
    @StringRes val labelRes: Int,
    val available: Boolean,
    @StringRes val descRes: Int,
    @DrawableRes val previewRes: Int,
) {
    /**
     * These key strings are what HomeStylePrefs stores, so renaming one sends saved choices to
     * DEFAULT.
     */
    CLASSIC("classic", R.string.home_style_classic, available = true,
        R.string.home_style_desc_classic, R.drawable.preview_home_classic),
    ORB("orb", R.string.home_style_orb, available = true,
        R.string.home_style_desc_orb, R.drawable.preview_home_orb),
    JOURNAL("journal", R.string.home_style_journal, available = true,
        R.string.home_style_desc_journal, R.drawable.preview_home_journal),
    MAP("map", R.string.home_style_map, available = true,
        R.string.home_style_desc_map, R.drawable.preview_home_map);

    companion object {
        /**
         * Every fallback, in resolve and in HomeStyleIntro, lands here. So resolve("orb") gives
         * ORB, while null or "x" gives CLASSIC.
         */
        val DEFAULT: HomeStyle = CLASSIC

        /** Decodes a stored [key], falling back to [DEFAULT] for null/unknown/unavailable. */
        fun resolve(stored: String?): HomeStyle =
            entries.firstOrNull { it.key == stored && it.available } ?: DEFAULT
    }
}
