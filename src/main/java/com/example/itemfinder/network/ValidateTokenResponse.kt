package com.example.itemfinder.network

/**
 * Token 验证响应数据类
 */
data class ValidateTokenResponse(
    val valid: Boolean,
    val userId: String?
)
