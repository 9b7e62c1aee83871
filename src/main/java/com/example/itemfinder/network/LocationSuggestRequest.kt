/*
 * Suggestion request body; a null groupId leaves the group unspecified.
 */
package com.example.itemfinder.network

data class LocationSuggestRequest(
    val groupId: String? = null
)
