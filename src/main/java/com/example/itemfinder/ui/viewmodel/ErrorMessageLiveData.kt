/*
 * A string LiveData whose setValue first reports an error to the view model's resultErrorOrder,
 * and only then stores and dispatches the message.
 */
package com.example.itemfinder.ui.viewmodel

import androidx.lifecycle.MutableLiveData

/**
 * 错误文案 LiveData：每次写入前先通知 resultErrorOrder 出现了错误。
 */
class ErrorMessageLiveData(
    private val model: MainViewModel,
) : MutableLiveData<String>() {
    override fun setValue(value: String?) {
        model.resultErrorOrder.onError()
        super.setValue(value)
    }
}
