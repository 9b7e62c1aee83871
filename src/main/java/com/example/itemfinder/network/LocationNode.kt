/*
 * One location tree node, linked upward by parentId; both item counts default to zero.
 */
package com.example.itemfinder.network

data class LocationNode(
    val id: String,
    val parentId: String? = null,
    val groupId: String? = null,
    val name: String,
    val path: String? = null,
    val depth: Int? = null,
    val sortOrder: Int? = null,
    val itemCount: Long = 0,
    val totalCount: Long = 0
)
