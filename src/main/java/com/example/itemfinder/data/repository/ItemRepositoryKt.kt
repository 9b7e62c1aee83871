/*
 * Converts between the network item DTO and the Item entity in both directions: toItem fills gaps
 * in server data, and toRequest builds the payload sent on create or update.
 */
package com.example.itemfinder.data.repository

import com.example.itemfinder.data.entity.Item
import com.example.itemfinder.network.ItemCreateRequestDto
import com.example.itemfinder.network.ItemDto

/**
 * Nullable location, category, description, times and createBy become empty strings, and a missing
 * status becomes 1; all other fields keep their nullability.
 */
fun ItemDto.toItem() = Item(
    id = id, name = name, location = location ?: "", category = category ?: "",
    description = description ?: "", createTime = createTime ?: "", updateTime = updateTime ?: "",
    imageUrl = imageUrl, status = status ?: 1, remark = remark, createBy = createBy ?: "",
    locationDetail = locationDetail, tags = tags, value = value,
    brand = brand, model = model, serialNumber = serialNumber,
    purchaseDate = purchaseDate, warranty = warranty,
    quantity = quantity, unit = unit,
    groupId = groupId, locationId = locationId, categoryId = categoryId,
    expiryDate = expiryDate, borrowedTo = borrowedTo, borrowedAt = borrowedAt
)

/**
 * id, createTime, updateTime and createBy are not copied; the update call passes the id as its own
 * separate argument.
 */
internal fun Item.toRequest() = ItemCreateRequestDto(
    name = name, location = location, description = description, category = category,
    locationDetail = locationDetail, imageUrl = imageUrl, tags = tags, value = value,
    brand = brand, model = model, serialNumber = serialNumber,
    purchaseDate = purchaseDate, warranty = warranty,
    expiryDate = expiryDate, quantity = quantity, unit = unit,
    remark = remark, groupId = groupId, status = status,
    borrowedTo = borrowedTo, borrowedAt = borrowedAt,
    locationId = locationId, categoryId = categoryId
)
