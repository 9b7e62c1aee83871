package com.example.itemfinder.network

/**
 * 视觉识别请求
 */
data class VisionItemRequest(
    val imageBase64: String,
    val mediaType: String = "image/jpeg",
    val hintLocation: String? = null
)
