package com.example.itemfinder.network

/**
 * 版本检查请求数据类
 */
data class VersionCheckRequest(
    val platform: String,
    val currentVersion: String,
    val deviceInfo: String? = null
)
