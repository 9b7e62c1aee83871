package com.example.itemfinder.network

/**
 * 网络错误
 */
data class NetworkError(
    val code: String,
    val message: String,
    val userMessage: String
)
