/*
 * Finds an existing item by name when a location is recorded, delegating entirely to
 * lookupItemByName.
 */
package com.example.itemfinder.data.repository

/**
 * 记录物品位置时按名称查找已有物品。
 */
internal suspend fun ItemRepository.lookupNameForLocation(name: String): NameLookup.Result {
    return this.lookupItemByName(name)
}
