/*
 * Pushes each emitted item list straight into the view model's filtered-items state, replacing the
 * previous value wholesale.
 */
package com.example.itemfinder.ui.viewmodel

import com.example.itemfinder.data.entity.Item

import kotlinx.coroutines.flow.FlowCollector

internal class FilteredItemsCollector(
    private val model: ItemListViewModel,
) : FlowCollector<List<Item>> {
    override suspend fun emit(value: List<Item>) {
        model._filteredItems.value = value
    }
}
