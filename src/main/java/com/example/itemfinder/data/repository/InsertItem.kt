/*
 * Creates an item on the backend and returns its new id, refreshing the item cache only after a
 * successful create.
 */
package com.example.itemfinder.data.repository

import com.example.itemfinder.data.entity.Item

/**
 * 提交新物品后刷新缓存，返回新物品的 id，失败时返回空字符串。
 */
internal suspend fun ItemRepository.insertItem(item: Item): String {
    return try {
        val request = item.toRequest()
        val response = itemApiService.createItem(request)

        // Success needs both a 2xx HTTP status and a body code of 200; any other outcome returns
        // the empty string.
        if (response.isSuccessful && response.body()?.code == 200) {
            val item = response.body()?.data
            // A failed refresh does not change the result: the new id is still returned.
            refreshItemsQuietly()
            android.util.Log.d(TAG, "创建物品成功: ${item?.id}")
            item?.id ?: ""
        } else {
            android.util.Log.e(TAG, "创建物品失败: ${response.body()?.message}")
            ""
        }
    } catch (e: Exception) {
        // Any thrown exception, including one from toRequest, also yields the empty string.
        android.util.Log.e(TAG, "创建物品异常: ${e.message}", e)
        ""
    }
}
