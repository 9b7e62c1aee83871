/*
 * Upload body: arbitrary keyed data plus device info, which defaults to null.
 */
package com.example.itemfinder.network

data class SyncUploadRequest(
    val data: Map<String, Any>,
    val deviceInfo: String? = null
)
