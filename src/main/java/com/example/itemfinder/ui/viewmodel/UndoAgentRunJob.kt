/*
 * Asks the server to undo an agent run and turns the result into one-shot UI events. A changed
 * session makes it drop the result silently. Otherwise it refreshes left on any failure and builds
 * emissions based on whether the result screen still owns this undo's generation.
 */
package com.example.itemfinder.ui.viewmodel

import android.app.Application
import android.util.Log

import com.example.itemfinder.auth.RequestSession
import com.example.itemfinder.network.AgentClient
import com.example.itemfinder.service.AgentRecordUndo
import com.example.itemfinder.service.ProcessedResult
import com.example.itemfinder.service.RecordUndoOutcome
import com.example.itemfinder.ui.util.Event

internal suspend fun undoAgentRunJob(
    app: Application,
    runId: String,
    session: RequestSession?,
    model: MainViewModel,
    undo: MainViewModel.RecordUndoState,
    record: AgentRecordUndo.Record,
) {
    // The try wraps everything so the settled event in finally fires even after the early return
    // or an exception.
    try {
    val result = AgentClient.getInstance(app).undo(runId, session)
    if (ItemWrites.sessionChanged(app, session)) return
    if (result !is AgentClient.UndoResult.Done) Log.w(model.TAG, "agent 撤回没成: runId=$runId, $result")
    // 非 Done 或有 failed 时通知 left 刷新
    if (result !is AgentClient.UndoResult.Done || result.outcome.failed > 0) {
        ItemWrites.notifyIfLeft(app, model.left)
    }
    // owns(screenGen) decides whether the card being undone is still on screen.
    val emissions = AgentRecordUndo.emissions(result, model.resultScreen.owns(undo.screenGen),
        undo.names, record.allCreate)
    // 没有丢弃提示时传空串
    val discardMsg = RecordUndoOutcome.discardFallback(emissions).orEmpty()
    for (emit in emissions) when (emit) {
        is RecordUndoOutcome.Emit.Reply -> model._processedResult.postValue(
            ProcessedResult(emit.text)
        )
        is RecordUndoOutcome.Emit.Error -> model._errorMessage.postValue(emit.text)
        is RecordUndoOutcome.Emit.Notice -> model._staleRoundNotice.postValue(Event(emit.text))
        // A revoked card carries the discard fallback text, or an empty string when there is none.
        RecordUndoOutcome.Emit.CardRevoked -> model._recordUndone.postValue(Event(discardMsg))
    }
    } finally {
        // 无论成败都通知撤回已结束
        model._recordUndoSettled.postValue(Event(Unit))
    }
}
