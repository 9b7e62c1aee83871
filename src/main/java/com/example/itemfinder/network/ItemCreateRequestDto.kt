/*
 * Serves as the body for both creating and updating an item. Only name and location are required,
 * and every other field defaults to null. Dates are plain strings, so their format is whatever the
 * caller supplies.
 */
package com.example.itemfinder.network

data class ItemCreateRequestDto(
    val name: String,
    val location: String,
    val description: String? = null,
    val category: String? = null,
    val locationDetail: String? = null,
    val imageUrl: String? = null,
    val tags: String? = null,
    val value: Double? = null,
    val brand: String? = null,
    val model: String? = null,
    val serialNumber: String? = null,
    val purchaseDate: String? = null,
    val warranty: String? = null,
    val expiryDate: String? = null,
    val quantity: Int? = null,
    val unit: String? = null,
    val remark: String? = null,
    val groupId: String? = null,
    val status: Int? = null,
    val borrowedTo: String? = null,
    val borrowedAt: String? = null,
    val locationId: String? = null,
    val categoryId: String? = null
)
