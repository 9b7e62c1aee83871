/*
 * Wraps the refresh token, its only and required field, in one data class.
 */
package com.example.itemfinder.network

data class LogoutRequest(
    val refreshToken: String
)
