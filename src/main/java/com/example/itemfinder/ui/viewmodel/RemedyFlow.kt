/*
 * Waits for the records to be reverted before a remedy, then picks one of four paths. If the
 * session changed, it only ends processing where the verdict allows. If the round is no longer
 * current, it posts a stale-round notice. If the revert was clean, it restarts an Agent run in
 * AUTO mode; otherwise it reports the revert failure and ends processing. The undo-settled event
 * fires however the await ends.
 */
package com.example.itemfinder.ui.viewmodel

import android.app.Application
import android.util.Log

import java.util.concurrent.CancellationException

/**
 * 等待补救前的记录退回：会话已变时只按需结束处理态；该轮不再是当前轮时发旧轮提示；
 * 否则退回干净就以 AUTO 模式重新发起 Agent 运行，不干净就报退回失败并结束处理态。
 */
internal suspend fun MainViewModel.remedy(
    revert: kotlinx.coroutines.Deferred<MainViewModel.RevertTally>,
    ids: List<String>,
    app: Application,
    session: com.example.itemfinder.auth.RequestSession,
    round: Long,
    text: String,
    retryOf: String,
) {
    val tally = try {
        revert.await()
    } catch (e: CancellationException) {
        // Rethrown so the generic Exception catch below does not swallow coroutine cancellation.
        throw e
    } catch (e: Exception) {
        Log.w(TAG, "补救前退回记录失败: ${e.message}", e)
        // A failed await is replaced by a tally built from ids.size with the other two counts at
        // zero, so the flow goes on instead of throwing.
        MainViewModel.RevertTally(ids.size, 0, 0)
    } finally {
        // 无论退回如何结束，都通知撤销提示已结算
        _recordUndoSettled.postValue(com.example.itemfinder.ui.util.Event(Unit))
    }
    // The session check runs first: after a session change, nothing is shown and no run is
    // restarted.
    if (ItemWrites.sessionChanged(app, session)) {
        if (voiceRound.deliveryFor(round).endProcessing) {
            _isProcessing.setValue(false)
        }
        return
    }
    // A round that is no longer current gets only a notice, worded by whether the revert was
    // clean.
    if (!voiceRound.isCurrent(round)) {
        _staleRoundNotice.setValue(
            com.example.itemfinder.ui.util.Event(
                if (tally.clean) "刚才记下的已撤回"
                else com.example.itemfinder.service.AgentResultActions
                    .revertFailedReply(ids.size, tally.failed + tally.stale),
            ),
        )
        return
    }
    if (tally.clean) {
        startAgentRun(
            round, text,
            com.example.itemfinder.service.AgentMode.AUTO.wire,
            nextAgentSessionId(), retryOf,
        )
    } else {
        // The failure count passed on is failed plus stale. For example, 1 failed and 2 stale out
        // of 4 ids reports 3 of 4.
        deliverAgentError(round, com.example.itemfinder.service.AgentResultActions
            .revertFailedReply(ids.size, tally.failed + tally.stale))
        _isProcessing.setValue(false)
    }
}
