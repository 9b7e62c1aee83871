package com.example.itemfinder.network

/**
 * 阿里云登录响应数据。
 */
data class AlicloudLoginResponse(
    val accessToken: String,
    val refreshToken: String,
    val user: AlicloudUserInfo,
    val authMethod: String,
    val carrier: String?,
    val expiresAt: Long
)
