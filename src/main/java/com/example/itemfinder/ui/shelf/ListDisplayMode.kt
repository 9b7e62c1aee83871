/*
 * Maps a stored preference string to a display mode and falls back to the flat list.
 */
package com.example.itemfinder.ui.shelf

/**
 * Shelf-first grid vs flat list. The flat list is the default.
 */
enum class ListDisplayMode(val prefValue: String) {
    SHELF("shelf"),
    LIST("list");

    companion object {
        val DEFAULT = LIST

        /**
         * Null values, unknown strings and case mismatches all yield LIST, so a stale preference
         * never throws.
         */
        fun fromPref(value: String?) =
            entries.firstOrNull { it.prefValue == value } ?: DEFAULT
    }
}
