package com.example.itemfinder.network

/**
 * 认证验证响应数据类
 * 用于接收认证验证的响应体
 */
data class AuthVerifyResponse(
    val accessToken: String,  // 访问令牌
    val refreshToken: String, // 刷新令牌
    val user: UserInfo,        // 用户信息
    val expiresAt: Long        // 过期时间戳
)
