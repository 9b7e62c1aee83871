/*
 * Create-location body: a name, optional parent node, optional group.
 */
package com.example.itemfinder.network

data class LocationCreateRequest(
    val name: String,
    val parentId: String? = null,
    val groupId: String? = null
)
