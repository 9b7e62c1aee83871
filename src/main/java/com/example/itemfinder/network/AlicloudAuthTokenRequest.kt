/*
 * Token request body; durationSeconds defaults to 900 and bundleId to null.
 */
package com.example.itemfinder.network

data class AlicloudAuthTokenRequest(
    val platform: String,
    val packageName: String?,
    val packageSign: String?,
    val bundleId: String? = null,
    val durationSeconds: Int = 900
)
