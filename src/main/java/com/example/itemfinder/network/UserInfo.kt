/*
 * Plain holder for a user's id, phone, optional nickname and avatar, and status.
 */
package com.example.itemfinder.network

data class UserInfo(
    val id: String,
    val phone: String,
    val nickname: String?,
    val avatar: String?,
    val status: Int
)
