/*
 * Deletes one item through the item API and hands back the raw Retrofit response, leaving status
 * checks to the caller.
 */
package com.example.itemfinder.data.repository

import com.example.itemfinder.auth.RequestSession
import com.example.itemfinder.network.ApiResponse

import retrofit2.Response

/**
 * 删除指定物品。
 */
internal suspend fun ItemRepository.deleteItemResult(id: String, expected: RequestSession?): Response<ApiResponse<Void>> {
    return itemApiService.deleteItem(id, expected)
}
