/*
 * Request body for CategoryApiService.mergeCategory, carrying the merge target's ID.
 */
package com.example.itemfinder.network

data class CategoryMergeRequest(
    val targetId: String
)
