/*
 * Builds a CoroutineExceptionHandler that only passes an uncaught refresh error to log, which by
 * default is Log.w under tag. Because nothing else is touched, the current list stays as it is.
 * The log parameter lets a different sink be supplied.
 */
package com.example.itemfinder.ui.viewmodel

import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * 刷新物品列表失败时的处置：保留现有列表，只记日志。
 */
internal fun refreshFailureHandler(tag: String, log: (String, Throwable) -> Unit = { msg, t ->
    Log.w(tag, msg, t)
}): CoroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, error: Throwable) {
        log("刷新物品列表失败（保留现有列表，稍后重试）: ${error.message}", error)
    }
}
