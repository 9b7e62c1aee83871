package com.example.itemfinder.network

/**
 * 阿里云鉴权 token 响应数据。
 */
data class AlicloudAuthTokenResponse(
    val success: Boolean,
    val code: String,
    val message: String,
    val authToken: String,
    val durationSeconds: Int,
    val requestId: String
)
