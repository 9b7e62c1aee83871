package com.example.itemfinder.service

import com.example.itemfinder.network.AgentEvent
import com.example.itemfinder.network.IntentResultResponse

/**
 * Mission-to-intent handoff for the generic agent.
 *
 * Extracts the free-form `intentResult` an agent event carries so the caller can hand it to a new
 * intent turn. This object is the pure extraction seam, testable on the JVM without the UI.
 */
object AgentIntentHandoff {

    /** Narration used when the backend returned a result but no intentResult to seed with. */
    const val MISSING_INTENT_REPLY = "这句没处理成功，请再说一次"

    /**
     * Extract the free-form intent an agent event should seed a new intent turn with, or
     * null when none was returned. Only `Fallback` and `Direct` events carry an intent; every
     * other event type yields null.
     */
    fun intentOf(event: AgentEvent): IntentResultResponse? =
        when (event) {
            is AgentEvent.Fallback -> event.intentResult
            is AgentEvent.Direct -> event.intentResult
            else -> null
        }
}
