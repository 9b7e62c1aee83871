package com.example.itemfinder.auth

/**
 * 认证状态密封类
 */
sealed class AuthState {
    /**
     * 未认证状态
     */
    object Unauthenticated : AuthState()
    
    /**
     * 已认证状态
     * @param userId 用户ID
     * @param token 认证令牌
     * @param timestamp 认证时间戳
     * @param expiresAt 过期时间戳（0表示无过期时间）
     */
    data class Authenticated(
        val userId: String,
        val token: String,
        val timestamp: Long,
        val expiresAt: Long
    ) : AuthState()
    
    /**
     * 令牌已过期状态
     */
    data class Expired(
        val userId: String,
        val token: String,
        val timestamp: Long
    ) : AuthState()
}
