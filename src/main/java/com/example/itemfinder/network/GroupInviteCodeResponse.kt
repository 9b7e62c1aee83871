/*
 * A group's active invite code and, when it has one, its expiry time as the server formats it.
 */
package com.example.itemfinder.network

data class GroupInviteCodeResponse(
    val inviteCode: String?,
    val expireTime: String? = null,
)
