/*
 * Request body for AuthApiService.refreshToken, carrying the refresh token to trade in.
 */
package com.example.itemfinder.network

data class RefreshTokenRequest(
    val refreshToken: String
)
