/*
 * User record with required id and phone; other fields nullable.
 */
package com.example.itemfinder.network

data class AlicloudUserInfo(
    val id: String,
    val phone: String,
    val nickname: String?,
    val avatar: String?,
    val status: Int?
)
