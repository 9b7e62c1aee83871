/*
 * Tracks at most one pending confirmation. offer stores the event with a deadline computed from
 * the injected clock and reports it through onChange. answer or close clears it, reports null, and
 * may then call send.
 */
package com.example.itemfinder.service

import com.example.itemfinder.auth.RequestSession
import com.example.itemfinder.network.AgentEvent

/**
 * 单槽确认闸：收到 `NeedConfirm` 后进入待确认态，直到用户回复或关闭。
 *
 * 设计成纯状态机（不依赖 Android Context/View），底层发送 [send] 注入，截止时间用注入的
 * [clock] 计算，这样核心逻辑在 JVM 单测里完整可测、时间可控。
 */
class AgentConfirmGate(
    private val clock: () -> Long,
    private val send: (pending: Pending, approve: Boolean) -> Unit,
    /** 当前确认态变化回调（null 表示清空）。 */
    private val onChange: (Pending?) -> Unit = {},
) {
    /** 一次待确认：原始事件 + 发起该确认的会话快照 + 截止时间。 */
    data class Pending(
        val confirm: AgentEvent.NeedConfirm,
        /** 可能为 null（无会话快照） */
        val session: RequestSession?,
        val deadlineAt: Long,
    )

    // Holds the single pending confirmation, and only offer, answer and close change it. A new
    // offer replaces an unanswered one without sending anything for the old one.
    var current: Pending? = null
        private set

    /** 收到 NeedConfirm：开启确认态。已有未答项时以新的为准（简单覆盖）。 */
    fun offer(confirm: AgentEvent.NeedConfirm, session: RequestSession?): Pending {
        // A missing or non-positive timeoutSeconds falls back to 60 before being added to clock().
        // For example, 15 gives 15000 ms and 0 gives 60000 ms.
        val timeoutMs = (confirm.timeoutSeconds?.takeIf { it > 0 } ?: DEFAULT_TIMEOUT_SECONDS) * 1000L
        val p = Pending(confirm, session, clock() + timeoutMs)
        current = p
        onChange(p)
        return p
    }

    /**
     * 用户回复（浮层确认按钮）。`approve=true` 代表确认执行。
     * `confirm` 必须是当前待确认的同一个事件，防串。返回是否确实消费了确认态。
     */
    fun answer(confirm: AgentEvent.NeedConfirm, approve: Boolean): Boolean {
        // This uses reference identity, not data equality. An equal-looking copy, or an event
        // already replaced by a newer offer, returns false and sends nothing.
        val p = current?.takeIf { it.confirm === confirm } ?: return false
        // State is cleared and onChange(null) fires before send, so a send that throws still
        // leaves the gate empty.
        current = null
        onChange(null)
        send(p, approve)
        return true
    }

    /**
     * 手动关闭确认。
     * - reject=true：会发一条 reject。
     * - reject=false：仅本地清状态，不再发包。
     */
    fun close(reject: Boolean) {
        // With nothing pending, close does nothing and sends nothing, whatever reject is.
        val p = current ?: return
        current = null
        onChange(null)
        if (reject) send(p, false)
    }

    companion object {
        /** 本地跟踪默认 60s（事件未给出有效超时时使用）。 */
        const val DEFAULT_TIMEOUT_SECONDS = 60L
    }
}
