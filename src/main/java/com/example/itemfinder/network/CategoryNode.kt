/*
 * Plain data for one category node, linked to its parent by parentId; optional fields default to
 * null and counts to zero.
 */
package com.example.itemfinder.network

data class CategoryNode(
    val id: String,
    val parentId: String? = null,
    val groupId: String? = null,
    val name: String,
    val depth: Int? = null,
    val icon: String? = null,
    val system: Boolean = false,
    val sortOrder: Int? = null,
    val itemCount: Long = 0,
    val totalCount: Long = 0,
)
