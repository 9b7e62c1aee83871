/*
 * Report of a text intent handled offline; only requestId and rawText must be given.
 */
package com.example.itemfinder.network

data class OfflineIntentReportDto(
    val requestId: String,
    val sessionId: String? = null,
    val rawText: String,
    val intentType: String? = null,
    val extractedItems: List<String>? = null,
    val extractedLocation: String? = null,
    val executedAction: String? = null,
    val createdItemIds: List<String>? = null
)
