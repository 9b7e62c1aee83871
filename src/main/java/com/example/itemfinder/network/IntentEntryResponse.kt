package com.example.itemfinder.network

/** One entry of an intent result: item names, optional location and category. */
data class IntentEntryResponse(
    val itemNames: List<String>? = null,
    val location: String? = null,
    val category: String? = null,
)
