package com.example.itemfinder.auth

/**
 * 一次网络调用绑定的会话身份：登录纪元 epoch 与用户 UID。
 */
data class RequestSession(
    val epoch: Long,
    val userId: String,
)
