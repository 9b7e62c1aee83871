/*
 * Carries what SyncApiService.download returns; every field may be null.
 */
package com.example.itemfinder.network

data class SyncDownloadResponse(
    val data: Map<String, Any>?,
    val serverVersion: String?,
    val lastUpdateTime: String?,
    val dataSize: Long?,
    val dataTypeCount: Int?
)
