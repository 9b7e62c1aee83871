/*
 * Holds the stateless rules for what a finished agent run may offer next: the remedy retry, its
 * button and reply texts, how long it stays offered, and the suggestion button. remedyFor picks a
 * Remedy from the local intent, the recorded ids and whether a delete is pending. remedyExpired
 * bounds that offer in time, and revertFailedReply picks the reply when taking a record back fell
 * short. Nothing here keeps state, so the calls may come in any order.
 */
package com.example.itemfinder.service

import com.example.itemfinder.network.AgentEvent
import com.example.itemfinder.network.AgentSuggestion

/**
 * Pure decisions for the actions offered on a finished run's result.
 */
object AgentResultActions {
    /** The request id to retry with, or null when it is missing or blank. */
    fun remedyRetryOf(requestId: String?): String? = requestId?.takeIf { it.isNotBlank() }

    /** The label for a suggestion button. */
    fun suggestionLabel(label: String): String = "按『${label}』处理"

    /** The label of the remedy button. */
    const val REMEDY_LABEL = "没听对？仔细处理一下"

    /**
     * Reply when only part of a record could be taken back before redoing it.
     */
    const val REMEDY_REVERT_PARTIAL_REPLY =
        "刚才记下的只撤回了一部分，这次没有重新处理。没撤回的可以在列表里改一下，再说一次"

    /**
     * Chosen by revertFailedReply when no part of the record was taken back.
     */
    const val REMEDY_REVERT_FAILED_REPLY =
        "刚才记下的没能先撤回，这次没有重新处理。可以先在列表里改一下，再说一次"

    /**
     * Any untouched count at or above total counts as nothing taken back. Total 3 with untouched 3
     * gives the failed reply, and untouched 1 gives the partial one. Total 0 with untouched 0 also
     * gives the failed reply.
     */
    fun revertFailedReply(total: Int, untouched: Int): String =
        if (untouched >= total) REMEDY_REVERT_FAILED_REPLY else REMEDY_REVERT_PARTIAL_REPLY

    /**
     * What to say instead of redoing a run once the remedy window has lapsed.
     */
    const val REMEDY_EXPIRED_NOTICE =
        "已过撤回时间，这句没有重新处理。可以在列表里改一下，再说一次"

    /** How long a remedy stays available after it was offered. */
    const val REMEDY_WINDOW_MS = 540_000L

    /** What redoing after a run is allowed to look like. */
    enum class Remedy {
        /** A delete is pending, or the intent is not one we may redo. */
        NONE,
        /** Nothing was recorded — re-send the sentence. */
        RESEND,
        /** A record was logged: take it back first, then re-send. */
        REVERT_THEN_RESEND,
    }

    /**
     * These intents are treated as having written nothing, so re-sending their sentence is allowed
     * without taking anything back first.
     */
    private val NO_WRITE = setOf(
        IntentRecognitionService.IntentType.QUERY_LOCATION,
        IntentRecognitionService.IntentType.QUERY_CATEGORY,
        IntentRecognitionService.IntentType.CONSULT_ITEMS,
        IntentRecognitionService.IntentType.UNKNOWN,
    )

    /**
     * Decide what redoing a run may look like, based on the local intent and
     * the ids it recorded.
     */
    fun remedyFor(
        intentType: IntentRecognitionService.IntentType?,
        recordedIds: List<String>,
        pendingDelete: Boolean,
    ): Remedy {
        // A pending delete wins over every intent, so nothing is offered while it is outstanding.
        if (pendingDelete) return Remedy.NONE
        if (intentType == IntentRecognitionService.IntentType.RECORD_LOCATION) {
            // With no recorded ids the sentence is simply re-sent. With even one id, that record
            // must be taken back before the sentence goes again.
            return if (recordedIds.isEmpty()) Remedy.RESEND else Remedy.REVERT_THEN_RESEND
        }
        // A null intent is not in this set, so it falls through to NONE.
        if (intentType in NO_WRITE) return Remedy.RESEND
        // Any other intent may have written something, so it is not redone.
        return Remedy.NONE
    }

    /** Whether the remedy window for [offeredAtMs] has already run out at [nowMs]. */
    fun remedyExpired(offeredAtMs: Long, nowMs: Long): Boolean = nowMs - offeredAtMs >= REMEDY_WINDOW_MS

    /** The suggestion to offer for a finished run, or null when there is none. */
    fun suggestionOf(event: AgentEvent.Final): AgentSuggestion? {
        // An event without a suggestion yields null, whatever its status.
        val suggestion = event.suggestion ?: return null
        // Only a failed run that wrote nothing and has no undo token offers one.
        if (event.status != STATUS_FAILED || event.writes.isNotEmpty() || !event.undoToken.isNullOrBlank()) {
            return null
        }
        return suggestion
    }

    /**
     * Compared with the event status by exact string equality, so any other status text never
     * offers a suggestion.
     */
    private const val STATUS_FAILED = "failed"
}
