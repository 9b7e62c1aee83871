/*
 * Request body for GroupApiService.createGroup: the group's name and optional description.
 */
package com.example.itemfinder.network

data class GroupCreateRequest(
    val name: String,
    val description: String? = null,
)
