/*
 * A one-shot value for LiveData: the first reader of contentIfNotHandled gets the content, every
 * later read gets null, so a toast or a navigation is not repeated when an observer re-attaches.
 */
package com.example.itemfinder.ui.util

/**
 * 一次性事件：内容只交付一次，观察者重新订阅时不会重复处理。
 */
class Event<out T>(private val content: T) {

    private var handled = false

    /** 首次读取返回内容并标记已处理，之后返回 null。 */
    val contentIfNotHandled: T?
        @Synchronized get() {
            if (handled) return null
            handled = true
            return content
        }
}
