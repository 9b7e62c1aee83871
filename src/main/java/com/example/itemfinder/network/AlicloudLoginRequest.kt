package com.example.itemfinder.network

/**
 * 阿里云登录请求
 * @param verifyToken 登录校验 token
 * @param deviceId 设备 ID
 * @param platform 平台，默认 "Android"
 */
data class AlicloudLoginRequest(
    val verifyToken: String,
    val deviceId: String,
    val platform: String = "Android"
)
