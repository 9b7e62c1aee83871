package com.example.itemfinder.network

/**
 * 认证令牌响应数据类
 * 用于接收认证令牌的响应体
 */
data class AuthTokenResponse(
    val token: String,        // 认证令牌
    val expiresAt: Long,      // 过期时间戳
    val schemeCode: String    // 授权码
)
