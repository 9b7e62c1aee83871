package com.example.itemfinder.network

/**
 * 同步响应
 */
data class SyncResponse(
    val data: Map<String, Any>?,
    val syncVersion: String?,
    val syncTime: String?,
    val conflictResolutions: Map<String, String>?,
    val stats: SyncStats?
)
