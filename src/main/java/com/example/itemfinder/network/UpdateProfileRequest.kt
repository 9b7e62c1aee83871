package com.example.itemfinder.network

/**
 * 更新个人资料请求
 */
data class UpdateProfileRequest(
    val nickname: String? = null,
    val avatar: String? = null
)
