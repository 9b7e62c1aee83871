/*
 * Sends an edited item to the server through the repository's API service and reports the outcome
 * as a Boolean, returning false instead of throwing on errors.
 */
package com.example.itemfinder.data.repository

import android.util.Log
import com.example.itemfinder.auth.RequestSession
import com.example.itemfinder.data.entity.Item
import kotlin.coroutines.cancellation.CancellationException

/** 更新物品，成功后静默刷新列表；失败或异常记录日志并返回 false */
internal suspend fun ItemRepository.update(item: Item, expected: RequestSession): Boolean {
    return try {
        val response = itemApiService.updateItem(item.id, item.toRequest(), expected)
        // Both checks are needed: an HTTP 2xx whose body has another code, or no body at all,
        // still counts as failure.
        if (response.isSuccessful && response.body()?.code == 200) {
            refreshItemsQuietly()
            Log.d(TAG, "更新物品成功: ${item.id}")
            true
        } else {
            Log.e(TAG, "更新物品失败: ${response.body()?.message}")
            false
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e(TAG, "更新物品异常: ${e.message}", e)
        false
    }
}
