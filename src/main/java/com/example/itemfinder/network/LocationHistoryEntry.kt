/*
 * Records one item moving between two locations, by a user; every field is nullable.
 */
package com.example.itemfinder.network

data class LocationHistoryEntry(
    val id: String?,
    val itemId: String?,
    val userId: String?,
    val fromLocationId: String?,
    val fromPath: String?,
    val toLocationId: String?,
    val toPath: String?,
    val createTime: String?
)
