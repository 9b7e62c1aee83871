package com.example.itemfinder.network

/**
 * 版本检查响应数据类
 */
data class VersionCheckResponse(
    val needUpdate: Boolean,
    val updateType: String?,
    val latestVersion: String?,
    val versionName: String?,
    val description: String?,
    val downloadUrl: String?,
    val fileSize: Long?,
    val changelog: String?
)
