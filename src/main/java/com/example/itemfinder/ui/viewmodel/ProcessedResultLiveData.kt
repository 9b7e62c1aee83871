/*
 * A ProcessedResult LiveData whose setValue first reports a result to resultErrorOrder, then
 * stores the value.
 */
package com.example.itemfinder.ui.viewmodel

import androidx.lifecycle.MutableLiveData

import com.example.itemfinder.service.ProcessedResult

/**
 * 处理结果 LiveData：每次写入前先通知 resultErrorOrder 出现了结果。
 */
class ProcessedResultLiveData(
    private val model: MainViewModel,
) : MutableLiveData<ProcessedResult>() {
    override fun setValue(value: ProcessedResult?) {
        // Because onResult runs before super.setValue, resultErrorOrder is updated before any
        // observer receives the new result.
        model.resultErrorOrder.onResult()
        super.setValue(value)
    }
}
