/*
 * Request body for GroupApiService.joinByInviteCode, carrying the upper-cased invite code.
 */
package com.example.itemfinder.network

data class GroupJoinRequest(
    val inviteCode: String,
)
