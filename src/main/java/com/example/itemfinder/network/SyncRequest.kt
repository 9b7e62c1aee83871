package com.example.itemfinder.network

/**
 * 同步请求
 */
data class SyncRequest(
    val clientData: Map<String, Any>,
    val syncStrategy: String = "server_priority",
    val deviceInfo: String? = null,
    val forceSync: Boolean = false
)
