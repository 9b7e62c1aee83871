/*
 * Sends an update for an existing item to the backend and returns the raw Retrofit response.
 */
package com.example.itemfinder.data.repository

import com.example.itemfinder.data.entity.Item
import com.example.itemfinder.network.ApiResponse
import com.example.itemfinder.network.ItemCreateRequestDto
import com.example.itemfinder.network.ItemDto

import retrofit2.Response

/**
 * 调用后端更新接口写入已有物品的数据。
 */
internal suspend fun ItemRepository.updateExistingItem(existingItem: Item, request: ItemCreateRequestDto): Response<ApiResponse<ItemDto>> {
    // Only existingItem.id is used here, and all new field values come from request.
    return itemApiService.updateItem(existingItem.id, request)
}
