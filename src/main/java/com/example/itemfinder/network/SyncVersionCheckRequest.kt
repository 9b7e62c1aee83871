/*
 * Version-check query whose fields all default to null, so any may be omitted.
 */
package com.example.itemfinder.network

data class SyncVersionCheckRequest(
    val clientVersion: String? = null,
    val dataTypeVersions: Map<String, String>? = null,
    val deviceInfo: String? = null
)
