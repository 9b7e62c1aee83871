/*
 * Also refreshes the item cache quietly, exactly as refreshItemsAfterLocation does.
 */
package com.example.itemfinder.data.repository

/**
 * 记录物品位置后静默刷新物品缓存。
 */
internal suspend fun ItemRepository.refreshItemsAfterLocationRetry() {
    refreshItemsQuietly()
}
