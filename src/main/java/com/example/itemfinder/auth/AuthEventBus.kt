/*
 * Broadcasts LoginRequired only to collectors that are active when it is posted; later collectors
 * never see it.
 */
package com.example.itemfinder.auth

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 认证事件总线
 *
 * 使用无 replay 的 SharedFlow，事件不会对后来的收集者重放。
 */
object AuthEventBus {

    /**
     * 认证事件
     */
    abstract class AuthEvent {
        /** 需要重新登录 */
        object LoginRequired : AuthEvent()
        /** 重新登录（按此名匹配的页面收到后关闭） */
        object LOGGED_IN : AuthEvent()

        companion object {
            /** 登录失效，即 [LoginRequired] */
            val TOKEN_EXPIRED: AuthEvent get() = LoginRequired
        }
    }

    private val _events = MutableSharedFlow<AuthEvent>(extraBufferCapacity = 1)
    val events: SharedFlow<AuthEvent> = _events.asSharedFlow()

    /** 发射需要重新登录事件 */
    fun postLoginRequired() {
        // tryEmit never suspends. With no collectors the event is discarded, and it is dropped if
        // a slow collector already fills the one buffer slot.
        _events.tryEmit(AuthEvent.LoginRequired)
    }
}
