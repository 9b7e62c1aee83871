/*
 * Turns a finished agent run into an undo record, and turns the backend's reply to an undo request
 * into record-deck emissions. recordOf reads the Final event's undo token and write list. The
 * Record it builds carries the run id used for the undo request, plus the names and allCreate flag
 * that are later passed to emissions. emissions maps each reply kind to a list of Emit values.
 * Only a Done reply with a nonzero total is handed on to RecordUndoOutcome.emissions for counted
 * wording.
 */
package com.example.itemfinder.service

import com.example.itemfinder.network.AgentClient
import com.example.itemfinder.network.AgentEvent
import com.example.itemfinder.network.AgentWrite

/**
 * The record deck's "撤回上一笔" — take back the records the BRAIN just wrote.
 * Maps the backend's undo result to the same emission shape as
 * [RecordUndoOutcome].
 */
object AgentRecordUndo {

    /** What the run wrote that an undo could take back. */
    data class Record(
            val runId: String,
            val ids: List<String>,
            val names: List<String>,
            /** False once any write in the run is not a creation. */
            val allCreate: Boolean,
            /** The ONE batch-wide location, when every item of a create-only
             *  batch carries the same non-blank one — else null. */
            val location: String?,
            /** The ONE category every item of a create-only batch carries —
             *  else null. */
            val category: String?,
    )

    /**
     * Extract the undoable batch from a `Final`.
     * A `null`/blank undo token or a run without writes gives no record.
     */
    fun recordOf(final: AgentEvent.Final): Record? {
        /**
         * The undo token serves as the run id; a blank token is treated the same as a missing one.
         */
        val runId = final.undoToken?.takeIf { it.isNotBlank() } ?: return null
        val writes = final.writes
        /**
         * A run that wrote nothing has nothing to take back, even when it carries a token.
         */
        if (writes.isEmpty()) return null
        /**
         * A single update or other non-creation write makes this false. That disables the
         * batch-wide location and category, and, when passed on to emissions, the merged count.
         */
        val allCreate = writes.all { it.isCreate }
        /**
         * ids and names are de-duplicated so an item written twice is listed once. Names also drop
         * null and blank entries, so names can be empty while ids are not.
         */
        return Record(
                runId = runId,
                ids = writes.map { it.itemId }.distinct(),
                names = writes.mapNotNull { it.name }.filter { it.isNotBlank() }.distinct(),
                allCreate = allCreate,
                location =
                        writes.uniform(allCreate) { it.location },
                category =
                        writes.uniform(allCreate) { it.category },
        )
    }

    /** The ONE value of a field across a create-only batch — else null. */
    private fun List<AgentWrite>.uniform(
            allCreate: Boolean,
            field: (AgentWrite) -> String?,
    ): String? {
        // A batch containing any non-creation write never reports a shared field.
        if (!allCreate) return null
        // Locations ["desk", "desk"] collapse to one value and give "desk". ["desk", null] leaves
        // two values and gives null. ["", ""] collapses to "", which the blank check turns into
        // null.
        return map(field).distinct().singleOrNull()?.takeIf { it.isNotBlank() }
    }

    /** Map a backend [AgentClient.UndoResult] to emissions. [onScreen] picks
     *  error vs notice for a failed request; an empty report is a phrased
     *  notice, not an error. [allCreate] picks the merged count; otherwise
     *  the total is passed in its place. */
    fun emissions(
            result: AgentClient.UndoResult,
            onScreen: Boolean,
            names: List<String>,
            allCreate: Boolean = true,
    ): List<RecordUndoOutcome.Emit> =
            when (result) {
                is AgentClient.UndoResult.Done ->
                        if (result.outcome.total == 0) {
                            // A Done reply with a zero total means the changes were already taken
                            // back. It is always a notice, whatever onScreen says.
                            listOf(RecordUndoOutcome.Emit.Notice(NOTHING_TO_UNDO_TEXT))
                        } else {
                            // Names reported by the backend win; the names passed in are used only
                            // when the backend returns none.
                            RecordUndoOutcome.emissions(
                                    total = result.outcome.total,
                                    failed = result.outcome.failed,
                                    onScreen = onScreen,
                                    names =
                                            result.outcome.names.ifEmpty { names },
                                    // Only a create-only batch uses the merged
                                    // count; any other batch falls back to the
                                    // total.
                                    merged =
                                            if (allCreate) result.outcome.merged
                                            else result.outcome.total,
                                    stale = result.outcome.stale,
                                    partial = result.outcome.partial,
                            )
                        }
                is AgentClient.UndoResult.Rejected ->
                        listOf(
                                RecordUndoOutcome.Emit.Notice(result.message)
                        )
                is AgentClient.UndoResult.Failed ->
                        listOf(
                                if (onScreen) RecordUndoOutcome.Emit.Error(UNDO_FAILED_TEXT)
                                else RecordUndoOutcome.Emit.Notice(UNDO_FAILED_TEXT)
                        )
            }

    /** Shown when the backend reports nothing left to undo. */
    const val NOTHING_TO_UNDO_TEXT: String = "这次的改动已经撤回过了"

    /** Shown when the undo request fails. */
    const val UNDO_FAILED_TEXT: String = "撤回失败，可在物品列表中手动修改"
}
