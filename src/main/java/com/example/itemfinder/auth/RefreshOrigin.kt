/*
 * Session identity captured when a refresh starts, given back to RefreshSessionStore.
 */
package com.example.itemfinder.auth

data class RefreshOrigin(
    val epoch: Long,
    val userId: String,
    val refreshToken: String,
)
