package com.example.itemfinder.network

/**
 * 用户信息响应数据类
 */
data class UserInfoResponse(
    val id: String,
    val phone: String,
    val nickname: String?,
    val avatar: String?,
    val status: Int,
    val createTime: String?,
    val lastLoginTime: String?
)
