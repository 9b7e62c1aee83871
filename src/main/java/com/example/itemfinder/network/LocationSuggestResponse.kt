/*
 * Suggestion reply: a nullable list of suggestions and an optional note.
 */
package com.example.itemfinder.network

data class LocationSuggestResponse(
    val suggestions: List<LocationSuggestion>? = null,
    val note: String? = null
)
