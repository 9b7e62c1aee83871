/*
 * Folds a stream of agent events into an immutable progress snapshot for the sheet. Each event
 * passed to on returns a new copy. Thinking and Escalated set the headline. ToolStart appends a
 * RUNNING line and counts a started step. ToolResult closes a matching line and counts a finished
 * step. Heartbeat only advances the clock. The derived properties read the counters: for example,
 * 3 started and 2 finished give an arcFraction of 2 / (3 + 1) = 0.5. Callers must keep each
 * returned snapshot and feed events in arrival order, because results close lines by order.
 */
package com.example.itemfinder.service

import com.example.itemfinder.network.AgentEvent

/**
 * The living progress shown WHILE the brain works — the steps in flight and
 * the elapsed clock.
 *
 * This is DISPLAY-ONLY state:
 *  - `Thinking.text` is shown VERBATIM, never parsed for completion or phase
 *  - elapsed time TRIGGERS only the harmless "still working" display; it
 *    decides nothing about the run.
 */
data class AgentProgress(
        /** The agent's latest plain-language status line (rides `Thinking`). */
        val headline: String? = null,
        /** Set once the agent escalates — kept as the headline from then on. */
        val escalation: String? = null,
        /** Recent steps, oldest first; a step flips RUNNING → DONE or
         *  FAILED when its `ToolResult` lands. */
        val lines: List<Line> = emptyList(),
        val startedSteps: Int = 0,
        val finishedSteps: Int = 0,
        /** Whole-run elapsed clock, driven by the heartbeat. */
        val elapsedMs: Long = 0,
) {
    /**
     * One displayed step: tool is the key a later result is matched on, and text is what the sheet
     * shows.
     */
    data class Line(val tool: String, val text: String, val status: Status)

    /**
     * Only a RUNNING line can be closed by a later result; DONE and FAILED lines are never changed
     * again.
     */
    enum class Status {
        RUNNING,
        DONE,
        FAILED
    }

    /**
     * Past this much run time the sheet says plainly that it's still working.
     * This TRIGGERS the word and nothing else.
     */
    val stillWorking: Boolean
        get() = elapsedMs >= STILL_WORKING_AFTER_MS

    /** e.g. "仍在处理（第 3 步）" — the step number is the count of started
     *  steps; with none started the bare phrase is used. */
    val stillWorkingText: String
        get() =
                if (startedSteps == 0) "仍在处理" else "仍在处理（第 $startedSteps 步）"

    /**
     * The sheet's arc track value: finished steps over one more than the
     * larger of started and finished steps — a fraction of work COMPLETED,
     * never any guess against an unknown total. Null until the first step
     * finishes; the arc then stays empty rather than inventing a phase.
     * `maxOf` keeps the fraction below 1 even when finished steps outnumber
     * started ones.
     */
    val arcFraction: Float?
        get() =
                if (finishedSteps == 0) null
                else finishedSteps.toFloat() / (maxOf(startedSteps, finishedSteps) + 1)

    /** Fold one event in. Pure — callers hold the immutable state. */
    fun on(event: AgentEvent): AgentProgress =
            when (event) {
                is AgentEvent.Thinking -> copy(headline = escalation ?: event.text)
                is AgentEvent.Escalated ->
                        copy(headline = event.text, escalation = event.text)
                is AgentEvent.ToolStart ->
                        copy(
                                startedSteps = startedSteps + 1,
                                lines =
                                        (lines +
                                                        Line(
                                                                event.tool,
                                                                event.displayText,
                                                                Status.RUNNING,
                                                        ))
                                                .takeLast(MAX_LINES),
                        )
                is AgentEvent.ToolResult ->
                        copy(lines = finish(event), finishedSteps = finishedSteps + 1)
                // Only the elapsed clock is taken from the heartbeat.
                is AgentEvent.Heartbeat ->
                        event.elapsedMs?.let { elapsed(it) } ?: this
                else -> this
            }

    /** Advance the elapsed clock; it never moves backwards. */
    fun elapsed(ms: Long): AgentProgress =
            if (ms > elapsedMs) copy(elapsedMs = ms) else this

    /** Flip the oldest still-RUNNING line for this tool to its outcome status.
     *  Steps are matched by tool name only, so finishing takes the oldest
     *  open one. */
    private fun finish(r: AgentEvent.ToolResult): List<Line> {
        // Any result with ok false marks the step FAILED; every other result marks it DONE.
        val status = if (r.ok) Status.DONE else Status.FAILED
        // Because matching uses indexOfFirst on the tool name, the oldest open step is closed
        // first. With two RUNNING "search" lines, one search result flips the first and leaves the
        // second running. A line already dropped by the MAX_LINES trim can't be found, so its
        // result falls through to the appended-line branch below.
        val idx = lines.indexOfFirst { it.status == Status.RUNNING && it.tool == r.tool }
        // The fallback line is appended and trimmed just like a start, so it can push the oldest
        // line off the sheet. It counts as a finished step with no matching started one, which is
        // why arcFraction guards with maxOf.
        if (idx < 0) {
            // No open step to close (missed TOOL_START): the outcome itself
            // is still worth showing as a line.
            return (lines +
                            Line(
                                    r.tool,
                                    r.displayText ?: if (r.ok) "已完成一步" else "这一步没成功",
                                    status,
                            ))
                    .takeLast(MAX_LINES)
        }
        // Copying first leaves the previous snapshot's list untouched, keeping on pure.
        val out = lines.toMutableList()
        // A result without display text keeps the text from the start, and only the status
        // changes. The list length is unchanged, so no trim is needed.
        out[idx] = out[idx].copy(text = r.displayText ?: out[idx].text, status = status)
        return out
    }

    /**
     * With MAX_LINES at 5, a sixth start drops the oldest line whatever its status. A heartbeat of
     * 9_999 ms leaves stillWorking false, and one of 10_000 ms turns it on.
     */
    companion object {
        /** Sheet keeps only the last few steps. */
        const val MAX_LINES = 5
        /** Run time after which the "still working" hint shows. */
        const val STILL_WORKING_AFTER_MS = 10_000L
    }
}
