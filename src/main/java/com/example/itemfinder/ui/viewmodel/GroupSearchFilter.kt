/*
 * Narrows an item list by the selected group for search results; a null selection passes the list
 * through unchanged.
 */
package com.example.itemfinder.ui.viewmodel

import com.example.itemfinder.data.entity.Item

/**
 * 按所选分组过滤物品列表。
 *
 * `selectedGroupId == null`：不过滤，返回全部物品。
 * `selectedGroupId == ""`：筛选"未分组"（groupId 为空白或 null）。
 * 其他：精确匹配 groupId。
 */
internal val GroupSearchFilter: suspend (List<Item>, String?) -> List<Item> =
    { items, selectedGroupId ->
        when {
            selectedGroupId == null -> items
            // Blank ids count as ungrouped too, so an item whose groupId is "  " lands here.
            selectedGroupId == "" -> items.filter { it.groupId.isNullOrBlank() }
            else -> items.filter { it.groupId == selectedGroupId }
        }
    }
