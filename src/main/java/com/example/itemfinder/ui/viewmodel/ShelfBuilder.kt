/*
 * Builds shelves from items, using the names of the location tree's root nodes as the shelf
 * labels.
 */
package com.example.itemfinder.ui.viewmodel

import com.example.itemfinder.data.entity.Item
import com.example.itemfinder.network.LocationNode
import com.example.itemfinder.service.LocationTree
import com.example.itemfinder.ui.shelf.Shelf
import com.example.itemfinder.ui.shelf.ShelfGrouping

/**
 * 以位置树的根节点名称为货架，把物品分组成 shelf 列表。
 */
internal class ShelfBuilder {
    suspend operator fun invoke(items: List<Item>, allLocations: List<LocationNode>): List<Shelf> {
        // Only the root names reach ShelfGrouping; child nodes are not passed on.
        val rootNames = LocationTree(allLocations).roots().map { it.name }
        return ShelfGrouping.build(items, rootNames)
    }
}
