/*
 * Request body identifying a device, its platform and its installed app version.
 */
package com.example.itemfinder.network

data class HeartbeatRequest(
    val deviceId: String,
    val platform: String,
    val version: String,
    val versionCode: Int,
)
