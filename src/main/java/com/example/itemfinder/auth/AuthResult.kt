package com.example.itemfinder.auth

/**
 * 认证结果
 */
data class AuthResult(
    val userId: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val phone: String,
    val nickname: String? = null
)
