package com.example.itemfinder.network

/**
 * 用户会员响应数据类
 */
data class UserMembershipResponse(
    val id: String?,
    val planName: String?,
    val memberType: Int?,
    val startTime: String?,
    val expireTime: String?,
    val status: String?,
    val autoRenew: Boolean?,
    val remainingDays: Int?,
    val isExpired: Boolean?,
    val statusText: String?
)
