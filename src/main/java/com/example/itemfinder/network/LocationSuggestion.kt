/*
 * Carries one suggested action on a source location, with an optional target, new name and reason.
 */
package com.example.itemfinder.network

data class LocationSuggestion(
    val action: String,
    val sourceId: String,
    val sourcePath: String? = null,
    val targetId: String? = null,
    val targetPath: String? = null,
    val newName: String? = null,
    val reason: String? = null
)
