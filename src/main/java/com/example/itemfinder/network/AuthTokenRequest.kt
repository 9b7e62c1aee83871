package com.example.itemfinder.network

/**
 * 认证令牌请求数据类
 * 用于获取认证令牌的请求体
 */
data class AuthTokenRequest(
    val phone: String,        // 手机号码
    val type: String = "login",  // 认证类型，默认为登录
    val deviceId: String      // 设备ID
)
