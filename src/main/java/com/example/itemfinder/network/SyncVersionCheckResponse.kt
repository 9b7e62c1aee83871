/*
 * Version-check reply where only needSync is non-null, so readers must null-check every other
 * field.
 */
package com.example.itemfinder.network

data class SyncVersionCheckResponse(
    val needSync: Boolean,
    val serverVersion: String?,
    val outdatedDataTypes: Map<String, String>?,
    val lastSyncTime: String?,
    val recommendedSyncStrategy: String?,
    val serverTime: String?
)
