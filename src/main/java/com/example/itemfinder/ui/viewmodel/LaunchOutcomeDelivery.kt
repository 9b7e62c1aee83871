/*
 * Runs one recognition call and routes its outcome by the round's delivery verdict from
 * voiceRound. Shown rounds claim the result screen and publish a query landing, a delete step or a
 * reply with an optional remedy. Rounds that are not shown only log, yet still queue their undo
 * state. A failure becomes an error message or a stale-round notice. The processing flag is raised
 * only when enterProcessing is set, and cleared in finally only when this round's verdict ends
 * processing.
 */
package com.example.itemfinder.ui.viewmodel

import android.util.Log

import com.example.itemfinder.service.ProcessedResult
import com.example.itemfinder.service.ResultHeading

/**
 * 执行一次识别，并按该轮的投递判定把结果挂到 UI：不上屏的轮次只记日志或发旧轮提示，
 * 撤销状态无论是否上屏都会入队；处理态只在该轮负责结束时清除。
 */
internal suspend fun MainViewModel.launchOutcomeDelivery(
    enterProcessing: Boolean,
    process: suspend () -> com.example.itemfinder.service.IntentRecognitionService.ProcessOutcome,
    round: Long,
    fromList: Boolean,
    remedyText: String?,
) {
    // Raised before process() starts. The only place that lowers it is the finally block, and only
    // if this round's verdict allows.
    if (enterProcessing) _isProcessing.value = true
    try {
        val outcome = process()
        // The verdict is read after process() returns, so a round that was overtaken while it ran
        // is judged by the current round state, not by the state at launch.
        val delivery = voiceRound.deliveryFor(round)
        if (!delivery.showOnScreen) {
            Log.i(TAG, "旧轮结果不上屏: round=$round, intent=${outcome.intentType}")
        }
        // 只有上屏的轮次才占用结果屏
        val claim = if (delivery.showOnScreen) resultScreen.claim() else 0L
        // Every turn is reported, shown or not. The last argument marks the turns that were kept
        // off screen.
        com.example.itemfinder.service.ConversationFeedbackTracker.shared.onTurn(
            outcome.intentType, outcome.requestId,
            outcome.createdItemIds, outcome.createdItemNames,
            outcome.queriedItemName, outcome.queryFound, outcome.queryFailed,
            outcome.updatedItemName,
            !delivery.showOnScreen)
        // The landing picks one of three outcomes: jump to a list item, show query cards, or show
        // reply text. It is based on fromList, the queried item id and whether any queried items
        // came back.
        val landing = com.example.itemfinder.service.VoiceQueryLanding.decide(
            fromList,
            outcome.queriedItemId,
            outcome.queriedItems.isNotEmpty(),
        )
        if (delivery.showOnScreen) {
            when (landing) {
                is com.example.itemfinder.service.VoiceQueryLanding.JumpToList ->
                    _queriedItemId.postValue(com.example.itemfinder.ui.util.Event(landing.itemId))
                com.example.itemfinder.service.VoiceQueryLanding.QueryCards ->
                    _queriedItems.postValue(com.example.itemfinder.ui.util.Event(outcome.queriedItems))
                com.example.itemfinder.service.VoiceQueryLanding.ReplyText -> Unit
            }
        }
        // A delete outcome queues no undo state. With a pending item, the delete is scheduled and
        // told whether the round was shown. With only a name and no item, an error is posted, but
        // only on screen.
        if (outcome.pendingDeleteName != null) {
            val pending = outcome.pendingDeleteItem
            if (pending != null) {
                scheduleDelete(pending, delivery.showOnScreen)
            } else if (delivery.showOnScreen) {
                _processedResult.postValue(
                    ProcessedResult("删除操作异常，请重试", heading = ResultHeading.ERROR)
                )
            }
        } else {
            // 撤销状态无论是否上屏都入队并发布
            val state = MainViewModel.RecordUndoState(
                outcome.createdItemIds, outcome.createdItemNames, outcome.recordedLocation,
                outcome.recordedCategory, outcome.recordedQuantityNote, outcome.recordedPlaced,
                outcome.requestId, delivery.showOnScreen, claim,
                outcome.mergedRecords,
            )
            // Queued and posted even for rounds that are not shown. The state carries showOnScreen
            // and the claim, which is 0 when not shown, so consumers can tell these rounds apart.
            pendingRecordUndos.offer(state)
            _recordUndo.postValue(com.example.itemfinder.ui.util.Event(state))
            // 回复只在上屏且落点需要回复文本时发布
            if (delivery.showOnScreen && landing.showsReplyText) {
                _processedResult.postValue(
                    ProcessedResult(
                        outcome.reply,
                        isQueryResult = com.example.itemfinder.service.ResultAutoResetPolicy
                            .isQueryResult(outcome.intentType),
                    ).copy(
                        isConversationResult =
                            com.example.itemfinder.service.ResultAutoResetPolicy
                                .isConversationResult(outcome.intentType),
                    ).copy(heading = outcome.heading).copy(
                        action = remedyText?.let {
                            // offerRemedy is only called when remedyText is non-null; otherwise
                            // action stays null.
                            offerRemedy(round, claim, it, outcome, state)
                        },
                    ).let { posted ->
                        // 查询卡片落点把卡片附在这条回复上
                        if (landing == com.example.itemfinder.service.VoiceQueryLanding.QueryCards)
                            // Query cards ride on the reply itself, so for a QueryCards landing a
                            // single ProcessedResult carries both the text and the cards.
                            posted.copy(queryCards = outcome.queriedItems) else posted
                    })
            }
        }
    } catch (e: kotlin.coroutines.cancellation.CancellationException) {
        throw e
    } catch (e: Exception) {
        // The verdict is fetched again because the exception may have been thrown before delivery
        // was computed.
        if (voiceRound.deliveryFor(round).showOnScreen) {
            // Claims the result screen so the error takes it over. The returned claim value is not
            // kept.
            resultScreen.claim()
            _errorMessage.postValue(e.message ?: "处理失败")
        } else {
            Log.i(TAG, "旧轮错误不上屏: round=$round, ${e.message}")
            // Off-screen failures skip the error LiveData and instead raise a one-time notice
            // asking the user to repeat.
            _staleRoundNotice.postValue(com.example.itemfinder.ui.util.Event("上一句没处理成功，请再说一次"))
        }
    } finally {
        // 只有该轮负责结束处理态时才清除
        if (voiceRound.deliveryFor(round).endProcessing) {
            // Left untouched when this round does not own ending processing, so the flag stays as
            // another round set it.
            _isProcessing.postValue(false)
        }
    }
}
