/*
 * Stateless decisions for the result screen: callers pass flags, deadlines and millisecond
 * timestamps, then act on the Boolean, delay or result that comes back. Query results are held
 * longer, can be paused, and can be restored with a fresh window or replayed after a rebuild.
 * Conversation results get a short grace period against new speech.
 */
package com.example.itemfinder.service

/**
 * 结果页自动回到等待态的策略。
 *
 * 查询结果停留 [QUERY_RESULT_DELAY_MS]，其它结果停留 [DEFAULT_DELAY_MS]；
 * 到点后按是否处于拾音模式回到 [Target.LISTENING] 或 [Target.IDLE]。
 */
object ResultAutoResetPolicy {

    /**
     * While a conversation result is less than 3 000 ms old in listen mode, new final recognition
     * results are dropped.
     */
    const val CONVERSATION_SPEECH_GRACE_MS = 3_000L
    const val DEFAULT_DELAY_MS = 5_000L
    const val QUERY_RESULT_DELAY_MS = 30_000L
    const val REPLAY_AFTER_QUERY_CARD_BUSY_MS = 3_000L

    /**
     * Only location and category queries count as query results and get the 30 000 ms hold; null
     * does not count.
     */
    fun isQueryResult(intentType: IntentRecognitionService.IntentType?): Boolean =
        intentType == IntentRecognitionService.IntentType.QUERY_LOCATION ||
            intentType == IntentRecognitionService.IntentType.QUERY_CATEGORY

    /**
     * UNKNOWN and CONSULT_ITEMS count as conversation results; null does not.
     */
    fun isConversationResult(intentType: IntentRecognitionService.IntentType?): Boolean =
        intentType == IntentRecognitionService.IntentType.UNKNOWN ||
            intentType == IntentRecognitionService.IntentType.CONSULT_ITEMS

    /** 拾音模式下对话结果刚显示、尚在宽限期内时，丢弃新的最终识别结果。 */
    fun dropFinalResultInConversationGrace(
        conversationResultHeld: Boolean,
        isListenMode: Boolean,
        shownAt: Long,
        now: Long,
    ): Boolean =
        conversationResultHeld && isListenMode &&
            !conversationSpeechGraceElapsed(shownAt, now)

    /** 恢复时查询结果剩余的停留时长，限定在 0 到 [QUERY_RESULT_DELAY_MS] 之间。 */
    fun remainingHoldMsOnResume(
        queryResultHeld: Boolean,
        deadline: Long,
        now: Long,
    ): Long = if (queryResultHeld) (deadline - now).coerceIn(0L, QUERY_RESULT_DELAY_MS) else 0L

    /**
     * Query cards are replayed only if the restored deadline is still ahead of now, cards exist
     * and none is shown yet.
     */
    fun replayQueryCardsOnRebuild(
        restoredDeadline: Long?,
        now: Long,
        hasQueryCards: Boolean,
        cardShown: Boolean,
    ): Boolean = restoredDeadline != null && restoredDeadline > now && hasQueryCards && !cardShown

    fun restoreHeldQueryCard(savedPaused: Boolean, rendered: ProcessedResult?): Boolean =
        savedPaused && rendered != null && rendered.isQueryResult

    fun conversationResultToRestore(
        savedHeld: Boolean,
        savedText: String?,
        live: ProcessedResult?,
    ): ProcessedResult? {
        // A held conversation result is rebuilt from its saved text only when no live result
        // exists; null or empty text restores nothing.
        if (savedHeld && live == null && !savedText.isNullOrEmpty()) {
            return ProcessedResult(savedText, isConversationResult = true)
        }
        return null
    }

    fun queryResultToRestore(
        savedDeadline: Long?,
        now: Long,
        saved: ProcessedResult?,
        live: ProcessedResult?,
    ): ProcessedResult? {
        // Returns null if the deadline is absent or past, if a live result exists, or if the saved
        // result is not a non-empty query result.
        if (savedDeadline == null || savedDeadline <= now) return null
        if (live != null) return null
        if (saved == null || !saved.isQueryResult || saved.text.isEmpty()) return null
        return saved
    }

    fun targetAfterTimeout(isListenMode: Boolean): Target =
        if (isListenMode) Target.LISTENING else Target.IDLE

    /**
     * The boundary counts as elapsed: a result shown at 10 000 is past its grace at 13 000.
     */
    fun conversationSpeechGraceElapsed(shownAt: Long, now: Long): Boolean =
        now - shownAt >= CONVERSATION_SPEECH_GRACE_MS

    /**
     * A busy query card restarts the full 30 000 ms hold.
     */
    fun delayAfterQueryCardBusy(): Long = QUERY_RESULT_DELAY_MS

    fun delayMs(isQueryResult: Boolean): Long =
        if (isQueryResult) QUERY_RESULT_DELAY_MS else DEFAULT_DELAY_MS

    /**
     * Either a paused hold or a pending replay keeps the query card when a new round begins.
     */
    fun keepQueryCardOnNewRound(
        queryResultHoldPaused: Boolean,
        replayPending: Boolean,
    ): Boolean = queryResultHoldPaused || replayPending

    /** 暂停中的查询结果恢复时重新给满一个查询停留窗。 */
    fun restoredDeadline(saved: Long, paused: Boolean, now: Long): Long =
        if (paused && saved > 0L) now + QUERY_RESULT_DELAY_MS else saved

    /**
     * The hold pauses only while a query result is held and either the sheet is open or a write is
     * in progress.
     */
    fun pauseQueryResultHold(
        queryResultHeld: Boolean,
        sheetOpen: Boolean,
        writing: Boolean,
    ): Boolean = queryResultHeld && (sheetOpen || writing)

    /**
     * Leaving home releases the hold unless the query card sheet is still open.
     */
    fun releaseHoldOnLeavingHome(queryCardSheetOpen: Boolean): Boolean = !queryCardSheetOpen

    /**
     * While restoring, an existing rendered result takes precedence over the latest one.
     */
    fun resultToShowOnRebuild(
        latest: ProcessedResult,
        rendered: ProcessedResult?,
        restoring: Boolean,
    ): ProcessedResult = if (restoring && rendered != null) rendered else latest

    /**
     * At the end of the undo window, the screen switches to listening only if no query result is
     * held and the listening UI is hidden.
     */
    fun switchToListeningAtUndoWindowEnd(
        queryResultHeld: Boolean,
        listeningUiVisible: Boolean,
    ): Boolean = !queryResultHeld && !listeningUiVisible

    fun switchToListeningOnSpeech(
        queryResultHeld: Boolean,
        isListenMode: Boolean,
    ): Boolean = queryResultHeld && isListenMode

    enum class Target {
        IDLE,
        LISTENING,
    }
}
