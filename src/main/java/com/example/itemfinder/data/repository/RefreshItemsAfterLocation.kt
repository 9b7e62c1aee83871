/*
 * Refreshes the item cache quietly once an item's location has been recorded.
 */
package com.example.itemfinder.data.repository

/**
 * 记录物品位置后静默刷新物品缓存。
 */
internal suspend fun ItemRepository.refreshItemsAfterLocation() {
    refreshItemsQuietly()
}
