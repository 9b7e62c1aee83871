/*
 * Passes each list emitted by a collected flow directly to the renderer's renderRecent.
 */
package com.example.itemfinder.ui.home.journal

import com.example.itemfinder.data.entity.Item

import kotlinx.coroutines.flow.FlowCollector

internal class RecentItemsCollector(
  private val renderer: JournalHomeRenderer,
) : FlowCollector<List<Item>> {
  override suspend fun emit(value: List<Item>) {
    renderer.renderRecent(value)
  }
}
