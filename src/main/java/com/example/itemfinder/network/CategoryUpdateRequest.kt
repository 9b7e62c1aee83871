/*
 * Request body for CategoryApiService.updateCategory: the category's new name.
 */
package com.example.itemfinder.network

data class CategoryUpdateRequest(
    val name: String
)
