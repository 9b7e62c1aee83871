/*
 * Fetches the item whose name matches exactly and returns the Retrofit response without checking
 * it.
 */
package com.example.itemfinder.data.repository

import com.example.itemfinder.network.ApiResponse
import com.example.itemfinder.network.ItemDto

import retrofit2.Response

/**
 * 按名称精确查询物品。
 */
internal suspend fun ItemRepository.fetchItemByName(name: String): Response<ApiResponse<ItemDto>> {
    return itemApiService.getItemByName(name)
}
