/*
 * Supplies a Long from SystemClock.elapsedRealtime, the milliseconds since boot.
 */
package com.example.itemfinder.ui.viewmodel

/**
 * 会话 id 来源：开机相对毫秒。
 */
internal object AgentSessionIdSource : Function0<Long> {
    override fun invoke(): Long = android.os.SystemClock.elapsedRealtime()
}
