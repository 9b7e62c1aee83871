package com.example.itemfinder.network

/**
 * 同步请求
 */
data class SyncRequest(
    val data: Map<String, Any?>,
    val conflictPolicy: String = "server_priority",
    val deviceInfo: String? = null,
    val forceSync: Boolean = false
)
