/*
 * Forwards each list the Flow emits into the given MutableLiveData through postValue, so
 * collection can run off the main thread, and closely spaced lists may collapse to the latest.
 */
package com.example.itemfinder.ui.viewmodel

import androidx.lifecycle.MutableLiveData

import com.example.itemfinder.data.entity.Item

import kotlinx.coroutines.flow.FlowCollector

/**
 * 把 Flow 发射值转发到 LiveData 的收集器。
 */
internal class ItemsCollector(
    private val itemsLiveData: MutableLiveData<List<Item>>,
) : FlowCollector<List<Item>> {
    override suspend fun emit(value: List<Item>) {
        itemsLiveData.postValue(value)
    }
}
