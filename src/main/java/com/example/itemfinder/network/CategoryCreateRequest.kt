/*
 * Request body that CategoryApiService.createCategory posts; parentId and groupId are optional.
 */
package com.example.itemfinder.network

data class CategoryCreateRequest(
    val name: String,
    val parentId: String? = null,
    val groupId: String? = null
)
