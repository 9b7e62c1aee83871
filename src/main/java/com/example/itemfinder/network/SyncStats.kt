/*
 * Counts and duration from one sync run; any field may be null.
 */
package com.example.itemfinder.network

data class SyncStats(
    val uploadedItems: Int?,
    val downloadedItems: Int?,
    val conflictedItems: Int?,
    val syncDurationMs: Long?
)
