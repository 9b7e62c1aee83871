/*
 * Intent result payload in which only type is non-null. Every other field is nullable and most
 * have null defaults, so callers must null-check the item, location, quantity and entries data.
 */
package com.example.itemfinder.network

data class IntentResultResponse(
    val type: String,
    val itemName: String?,
    val itemNames: List<String>? = null,
    val location: String?,
    val category: String?,
    val queryText: String?,
    val answer: String? = null,
    val requestId: String? = null,
    val targetStatus: Int? = null,
    val borrowedTo: String? = null,
    val quantityDelta: Int? = null,
    val quantity: Int? = null,
    val entries: List<IntentEntryResponse>? = null,
)
