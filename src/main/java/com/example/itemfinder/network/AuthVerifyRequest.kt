package com.example.itemfinder.network

/**
 * 认证验证请求数据类
 * 用于验证认证令牌的请求体
 */
data class AuthVerifyRequest(
    val token: String,        // 认证令牌
    val resultCode: String,   // 验证结果代码
    val message: String,      // 验证消息
    val phoneNumber: String,  // 手机号码
    val deviceId: String,     // 设备ID
    val signature: String,    // 签名
    val platform: String = "Android"  // 平台类型
)
