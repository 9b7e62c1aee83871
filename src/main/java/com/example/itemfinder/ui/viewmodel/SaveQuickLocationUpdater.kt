/*
 * Follows the same update path as FillLocationUpdater: it attaches the saved image, then updates
 * under the given session.
 */
package com.example.itemfinder.ui.viewmodel

import com.example.itemfinder.auth.RequestSession
import com.example.itemfinder.data.entity.Item

internal class SaveQuickLocationUpdater(
    private val model: ItemListViewModel,
    private val session: RequestSession,
) {
    suspend operator fun invoke(item: Item): Boolean {
        return model.itemRepository.update(ItemWrites.withSavedImage(item), session)
    }
}
