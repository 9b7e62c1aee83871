/*
 * Refresh storage contract: refreshOrigin captures epoch, user and token first, and both writes
 * take that origin so changes apply only to that session.
 */
package com.example.itemfinder.auth

/**
 * 刷新Token时使用的会话存储，只暴露 epoch、userId 和 refresh token 这类认证元数据。
 */
interface RefreshSessionStore {
    fun refreshOrigin(): RefreshOrigin?

    /**
     * 基于发请求时的会话保存刷新后的 access/refresh token。
     */
    fun saveRefreshedAuthInfo(
        origin: RefreshOrigin,
        accessToken: String,
        refreshToken: String,
        expiresAt: Long,
    ): Boolean

    /**
     * 仅当会话仍处于 ifStillAt 时清除登录信息。
     */
    fun clearAuthInfo(ifStillAt: RefreshOrigin): Boolean
}
