/*
 * One group as the server returns it: id, name, optional description, the caller's role in it
 * (1 owner, 2 admin, 3 member), member count and limit, and the number of shared items.
 */
package com.example.itemfinder.network

data class GroupResponse(
    val id: String?,
    val name: String?,
    val description: String? = null,
    val myRole: Int? = null,
    val memberCount: Int? = null,
    val maxMembers: Int? = null,
    val itemCount: Int? = null,
)
