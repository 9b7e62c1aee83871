/*
 * Refreshes category data for one group through the view model's category repository, suspending
 * until that refresh call returns.
 */
package com.example.itemfinder.ui.viewmodel

import kotlinx.coroutines.CoroutineScope

internal class CategoryRefresher(
    private val model: ItemListViewModel,
    private val groupId: String,
) {
    /**
     * 在子协程中刷新指定分组的分类数据。
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        model.categoryRepository.refresh(groupId)
    }
}
