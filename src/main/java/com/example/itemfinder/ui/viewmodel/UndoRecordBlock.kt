/*
 * Undoes a batch of recorded items. Ids with no entry in undo.merged are deleted through the
 * repository, and ids with an entry are rolled back by revertMerge using that prior snapshot. Each
 * id's outcome adds to a failed list or to a partial or stale count. RecordUndoOutcome.emissions
 * turns these counts into messages that are posted to the view model's LiveData fields. Nothing is
 * posted if the session changed while the batch ran, and the finally block posts
 * _recordUndoSettled on every exit.
 */
package com.example.itemfinder.ui.viewmodel

import android.app.Application
import android.util.Log
import com.example.itemfinder.auth.RequestSession
import com.example.itemfinder.service.ProcessedResult
import com.example.itemfinder.service.RecordUndoOutcome
import com.example.itemfinder.ui.util.Event
import java.util.concurrent.CancellationException

/**
 * 撤回「记录」：新入账的物品删除，合流并入的回滚字段（{@link #revertMerge}）。
 *
 * <p>批量里单条失败不中断其余项，也不能静默放过——{@code catch (Exception)}
 * 只记日志并把 id 记入失败集合，逐条回执（{@link RecordUndoOutcome.Emit}）
 * 才是用户感知的反馈。
 */
internal suspend fun undoRecord(
    ids: List<String>,
    undo: MainViewModel.RecordUndoState,
    vm: MainViewModel,
    session: RequestSession,
) {
    try {
        val failedIds = mutableListOf<String>()
        var partialCount = 0
        var staleCount = 0
        // Each id has its own try, so one failure does not stop the rest. For example, if the
        // second of three ids throws, failedIds ends up holding only that id.
        for (id in ids) try {
            val prior = undo.merged[id]
            if (prior == null) {
                // A false return from deleteById counts as a failure, the same as a thrown
                // exception.
                if (!vm.itemRepository.deleteById(id, session)) failedIds.add(id)
            } else when (vm.revertMerge(id, prior, session)) {
                MainViewModel.MergeRevert.Done -> Unit
                MainViewModel.MergeRevert.Partial -> partialCount++
                MainViewModel.MergeRevert.Stale -> staleCount++
                MainViewModel.MergeRevert.Failed -> failedIds.add(id)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops, instead of the id being logged and
            // counted as failed.
            throw e
        } catch (e: Exception) {
            Log.w(vm.TAG, "撤回记录失败: id=$id, ${e.message}", e)
            failedIds.add(id)
        }
        // 会话已切换：不再回写旧账的任何回执。
        if (ItemWrites.sessionChanged(vm.getApplication<Application>(), session)) {
            // The finally block still runs after this return, so the settled event is posted even
            // though no reply is.
            return
        }
        if (failedIds.isNotEmpty()) ItemWrites.notifyIfLeft(vm.getApplication<Application>(), vm.left)
        // 结果屏是否仍显示这次撤回对应的卡片。
        val onScreen = vm.resultScreen.owns(undo.screenGen)
        // Counts the ids that had a merge snapshot. With ids a, b and c, and only b merged, the
        // count is 1.
        val mergedCount = ids.count { undo.merged.containsKey(it) }
        val emissions = RecordUndoOutcome.emissions(
            ids.size,
            failedIds.size,
            onScreen,
            undo.names,
            mergedCount,
            staleCount,
            partialCount,
        )
        // The CardRevoked event carries this fallback text, or an empty string when
        // discardFallback returns null.
        val revokedText = RecordUndoOutcome.discardFallback(emissions) ?: ""
        for (e in emissions) when (e) {
            RecordUndoOutcome.Emit.CardRevoked ->
                vm._recordUndone.postValue(Event(revokedText))
            is RecordUndoOutcome.Emit.Reply ->
                vm._processedResult.postValue(ProcessedResult(e.text))
            is RecordUndoOutcome.Emit.Error ->
                vm._errorMessage.postValue(e.text)
            is RecordUndoOutcome.Emit.Notice ->
                vm._staleRoundNotice.postValue(Event(e.text))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w(vm.TAG, "撤回记录失败: ${e.message}", e)
        if (ItemWrites.sessionChanged(vm.getApplication<Application>(), session)) {
            return
        }
        // 卡片已不在屏上时改走通知，不直接报错。
        if (vm.resultScreen.owns(undo.screenGen)) {
            vm._errorMessage.postValue("撤回失败：${e.message}")
        } else {
            vm._staleRoundNotice.postValue(Event("撤回失败：${e.message}"))
        }
    } finally {
        // Posted in finally so that observers learn the undo has ended after success, failure, an
        // early return or cancellation.
        vm._recordUndoSettled.postValue(Event(Unit))
    }
}
