/*
 * Handles each new item list from the store: it stores the list on the view model, flags ungrouped
 * items, starts category refreshes for newly seen groups, and rebuilds expiry alarms.
 */
package com.example.itemfinder.ui.viewmodel

import android.util.Log

import com.example.itemfinder.data.entity.Item
import com.example.itemfinder.service.ItemExpiryScheduler

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class LatestItemsCollector(
    private val model: ItemListViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<List<Item>> {
    override suspend fun emit(list: List<Item>) {
        model.latestItems = list
        model._hasUngroupedItems.value = list.any { it.groupId.isNullOrBlank() }
        // 一次 ItemStore 变化可能引入了新的 groupId，从未在本会话中被请求过分组详情。
        // 用 requestedCategoryScopes 去重，只对首次出现的 groupId 触发分组刷新。
        val allGroupIds = list
            .mapNotNull { it.groupId?.takeIf { id -> id.isNotBlank() } }
            .toSet()
        val newGroupIds = allGroupIds.filter { model.requestedCategoryScopes.add(it) }
        // Each refresh runs in its own coroutine on the given scope, so emit returns without
        // waiting for them.
        newGroupIds.forEach { groupId -> scope.launch { CategoryRefresher(model, groupId)(this) } }
        // 重建到期闹钟，失败只记录日志
        runCatching {
            // A failure here is caught and logged, so the item state set above is kept.
            ItemExpiryScheduler.rebuildAll(model.getApplication(), list)
        }.onFailure {
            Log.w("ItemListViewModel", "重建到期闹钟失败: ${it.message}")
        }
    }
}
