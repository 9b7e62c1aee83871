/*
 * Request body for AuthApiService.validateToken, carrying the access token to check.
 */
package com.example.itemfinder.network

data class ValidateTokenRequest(
    val token: String
)
