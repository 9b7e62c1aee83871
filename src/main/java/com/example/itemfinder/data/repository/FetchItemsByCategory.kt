/*
 * Requests every item in the given category from the API and returns the raw Retrofit response
 * without checking status or body.
 */
package com.example.itemfinder.data.repository

import com.example.itemfinder.network.ApiResponse
import com.example.itemfinder.network.ItemDto

import retrofit2.Response

/**
 * 调用分类接口获取同类物品。
 */
internal suspend fun ItemRepository.fetchItemsByCategory(
    category: String
): Response<ApiResponse<List<ItemDto>>> {
    return itemApiService.getItemsByCategory(category)
}
