/*
 * Token pair returned by a refresh, with its expiry given as a Long.
 */
package com.example.itemfinder.network

data class RefreshTokenResponse(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long
)
