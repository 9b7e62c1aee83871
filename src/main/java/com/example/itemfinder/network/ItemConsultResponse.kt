/*
 * Carries an answer with a degraded flag and an item count.
 */
package com.example.itemfinder.network

data class ItemConsultResponse(
    val answer: String,
    val degraded: Boolean,
    val itemCount: Int = 0,
    val truncated: Boolean = false,
)
