/*
 * The app's item: what the screens and repositories hold of one server item. Built from ItemDto by
 * toItem (blank-filled texts, status 1 by default) and sent back through toRequest.
 */
package com.example.itemfinder.data.entity

data class Item(
    val id: String = "",
    val name: String,
    val location: String = "",
    val category: String = "",
    val description: String = "",
    val createTime: String = "",
    val updateTime: String = "",
    val imageUrl: String? = null,
    val status: Int = 1,
    val remark: String? = null,
    val createBy: String = "",
    val locationDetail: String? = null,
    val tags: String? = null,
    val value: Double? = null,
    val brand: String? = null,
    val model: String? = null,
    val serialNumber: String? = null,
    val purchaseDate: String? = null,
    val warranty: String? = null,
    val quantity: Int? = null,
    val unit: String? = null,
    val groupId: String? = null,
    val locationId: String? = null,
    val categoryId: String? = null,
    val expiryDate: String? = null,
    val borrowedTo: String? = null,
    val borrowedAt: String? = null,
    val ownerId: String? = null,
    val syncedAt: Long? = null,
)
