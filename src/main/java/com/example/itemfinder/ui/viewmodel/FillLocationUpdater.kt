/*
 * Saves an edited item through the item repository after attaching its saved image, and returns
 * the repository's Boolean result.
 */
package com.example.itemfinder.ui.viewmodel

import com.example.itemfinder.auth.RequestSession
import com.example.itemfinder.data.entity.Item

internal class FillLocationUpdater(
    private val model: ItemListViewModel,
    private val session: RequestSession,
) {
    /**
     * 带上已保存的图片后更新物品。
     */
    suspend operator fun invoke(item: Item): Boolean {
        return model.itemRepository.update(ItemWrites.withSavedImage(item), session)
    }
}
