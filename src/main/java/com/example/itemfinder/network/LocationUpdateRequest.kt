/*
 * Carries an optional new name, parent id and move-to-root flag, each null unless set.
 */
package com.example.itemfinder.network

data class LocationUpdateRequest(
    val name: String? = null,
    val parentId: String? = null,
    val moveToRoot: Boolean? = null
)
