/*
 * Merge request body carrying only the id of the target location.
 */
package com.example.itemfinder.network

data class LocationMergeRequest(
    val targetId: String
)
