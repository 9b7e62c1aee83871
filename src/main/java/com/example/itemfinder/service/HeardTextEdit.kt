/*
 * Shapes the heard voice command for display and decides whether an edit is resubmitted or leads
 * to a delayed reset.
 */
package com.example.itemfinder.service

/**
 * Rules for showing and editing the heard voice command.
 */
object HeardTextEdit {

    /** Counted in Unicode code points, so Chinese characters and emoji count as one each. */
    const val DISPLAY_MAX_CHARS = 30

    /**
     * Cuts after 30 code points and appends an ellipsis; offsetByCodePoints keeps surrogate pairs
     * whole, so 35 emoji show as 30 plus the ellipsis.
     */
    fun displayText(text: String): String {
        val trimmed = text.trim()
        val count = trimmed.codePointCount(0, trimmed.length)
        if (count <= DISPLAY_MAX_CHARS) return trimmed
        val end = trimmed.offsetByCodePoints(0, DISPLAY_MAX_CHARS)
        return trimmed.substring(0, end) + "…"
    }

    fun exitsListenModeOnEdit(isListenMode: Boolean): Boolean = isListenMode

    /**
     * Returns null when the trimmed edit is blank or equals the trimmed original, so
     * whitespace-only changes are never resubmitted.
     */
    fun textToResubmit(original: String, edited: String): String? {
        val replacement = edited.trim()
        return replacement.takeIf { it.isNotEmpty() && it != original.trim() }
    }

    fun resetDelayAfterEditCancelled(
        queryResultHeld: Boolean,
        conversationResultHeld: Boolean,
        queryResultHoldPaused: Boolean
    ): Long? = when {
        // A held conversation result or a paused query hold gets no timer; with nothing held the
        // delay is 5000 ms.
        conversationResultHeld -> null
        queryResultHoldPaused -> null
        queryResultHeld -> ResultAutoResetPolicy.delayMs(true)
        else -> ResultAutoResetPolicy.DEFAULT_DELAY_MS
    }
}
