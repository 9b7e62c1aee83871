/*
 * Keeps one client-made session id per request session and reuses it across calls to next. It
 * replaces the id when none exists, when the session no longer equals the stored owner, or when
 * the gap since the last call reaches idleMs.
 */
package com.example.itemfinder.service

import com.example.itemfinder.auth.RequestSession
import java.util.UUID

/**
 * 端侧生成并持有 session_id。
 *
 *  - [next] 在会话主体变化、尚无 id 或空闲超过 [idleMs] 时换新 session_id，否则沿用；
 *  - 会话为 null 时清空当前 id 并返回 null。
 */
class AgentSessionId(
    private val now: () -> Long,
    private val idleMs: Long = IDLE_MS,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    private var id: String? = null
    private var owner: RequestSession? = null
    private var lastUsedAt = 0L

    fun next(session: RequestSession?): String? {
        if (session == null) {
            id = null
            owner = null
            return null
        }
        val t = now()
        val current = id
        if (
            current == null ||
            owner != session ||
            t - lastUsedAt >= idleMs
        ) {
            id = newId()
            owner = session
        }
        // Every non-null call refreshes this, so calls nine minutes apart keep the same id
        // indefinitely.
        lastUsedAt = t
        return id
    }

    companion object {
        // 一次交互的空闲上限：空闲超过此值视为上一轮已结束，自动换新。
        const val IDLE_MS = 10 * 60_000L
    }
}
