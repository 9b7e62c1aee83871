/*
 * One member of a group: user id, nickname, role (1 owner, 2 admin, 3 member) and join time.
 */
package com.example.itemfinder.network

data class GroupMemberResponse(
    val userId: String?,
    val nickname: String? = null,
    val role: Int? = null,
    val joinTime: String? = null,
)
