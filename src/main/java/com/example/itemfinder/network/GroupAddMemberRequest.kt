/*
 * Names the user to add to a group, plus an optional role.
 */
package com.example.itemfinder.network

data class GroupAddMemberRequest(
    val userId: String,
    val role: String? = null,
)
