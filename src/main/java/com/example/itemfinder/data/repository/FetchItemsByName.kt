/*
 * Searches items by name through the paged search endpoint and returns the raw response.
 */
package com.example.itemfinder.data.repository

import com.example.itemfinder.network.ApiResponse
import com.example.itemfinder.network.ItemDto
import com.example.itemfinder.network.ItemSearchRequestDto
import com.example.itemfinder.network.PagedResult

import retrofit2.Response

/**
 * 按物品名称搜索，其余搜索条件使用默认值。
 */
internal suspend fun ItemRepository.fetchItemsByName(
    name: String
): Response<ApiResponse<PagedResult<ItemDto>>> {
    // Only the name is set, and every other search field keeps the defaults of
    // ItemSearchRequestDto.
    val payload = ItemSearchRequestDto(name)
    return itemApiService.searchItems(payload)
}
