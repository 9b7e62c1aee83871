/*
 * Hosts the home screen and turns ViewModel observations into screen updates. Companion handlers
 * each take the activity plus an event or result, unwrap it, and pass most drawing through
 * renderOrDefer instead of touching views directly. The activity keeps state that these handlers
 * share: the ResultCardState, a queue of renders held back while a query card is kept, and flags
 * for whether a held query card was restored or paused. Processed results, errors, record undo,
 * delete undo and edit-sheet restoration all read or change that state, so the order in which a
 * handler resets the card, shows cards and sets text matters.
 */
package com.example.itemfinder

import android.content.Intent
import android.content.res.Configuration
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.example.itemfinder.data.entity.Item
import com.example.itemfinder.service.AgentConfirmGate
import com.example.itemfinder.service.DeferredRender
import com.example.itemfinder.service.DeferredResults
import com.example.itemfinder.service.PendingLocation
import com.example.itemfinder.service.ProcessedResult
import com.example.itemfinder.service.ResultAutoResetPolicy
import com.example.itemfinder.service.ResultCardState
import com.example.itemfinder.service.ResultHeading
import com.example.itemfinder.ui.home.HomeStyleRenderer
import com.example.itemfinder.ui.sheet.ItemEditSheetFragment
import com.example.itemfinder.ui.theme.BaseActivity
import com.example.itemfinder.ui.util.Event
import com.example.itemfinder.ui.viewmodel.MainViewModel
import com.example.itemfinder.ui.widget.VoiceFabLayout
import com.example.itemfinder.util.VoiceTiming
import com.google.android.material.snackbar.Snackbar

class MainActivity : BaseActivity(), ItemEditSheetFragment.GroupOptionsProvider {

    private lateinit var viewModel: MainViewModel
    /**
     * Tracks the result card through shown, error, undone and reset steps, and answers
     * shouldRevealPlainText; every handler below reads or changes this one instance.
     */
    private val resultCard = ResultCardState()
    /**
     * Holds renders queued by onRecordUndoEvent while a query card must stay on screen, so the
     * undo bar and record card do not replace it.
     */
    private val queryCardBusyResults = DeferredResults<DeferredRender>()
    /**
     * Passed with queryResultHoldPaused to keepQueryCardOnNewRound to decide whether a new record
     * round is queued.
     */
    private var queryCardReplayPending = false
    /**
     * onProcessedResult schedules a query card replay for a restoration only while this is false.
     */
    private var queryResultHoldPaused = false
    /**
     * Cleared as soon as a processed result arrives during query card restoration.
     */
    private var restoredQueryCardPaused = false
    /**
     * Set by the first processed result that arrives while a held query card is being restored;
     * from then on onErrorText drops every error text.
     */
    private var heldQueryCardRestored = false
    /**
     * Passed next to SystemClock.elapsedRealtime(), so a value stored here must use that clock;
     * null is passed on unchanged.
     */
    private var restoredQueryResultDeadline: Long? = null
    private var homeRenderer: HomeStyleRenderer? = null
    private lateinit var voiceFabLayout: VoiceFabLayout
    private lateinit var voiceResultText: TextView

    // ViewModel の監視から呼ばれるハンドラ
    companion object {

        /**
         * Opens ItemListActivity focused on the item id under the extra key extra_focus_item_id.
         * The timing marks are flushed inside the render block, so they cover the moment just
         * before navigation.
         */
        internal fun onOpenItemList(activity: MainActivity, event: Event<String>) {
            event.getContentIfNotHandled()?.let { itemId ->
                activity.renderOrDefer {
                    // 体感タイミング計測をリスト遷移前にまとめて出力する
                    VoiceTiming.mark("to_list")
                    VoiceTiming.flush()
                    val intent = Intent(activity, ItemListActivity::class.java)
                    intent.putExtra("extra_focus_item_id", itemId)
                    activity.startActivity(intent)
                    true
                }
            }
        }

        // アイテム変更の通知でホーム画面を最新化する
        internal fun onItemsChangedEvent(activity: MainActivity, event: Event<Unit>) {
            if (event.getContentIfNotHandled() != null) {
                // With no homeRenderer the change notification is dropped.
                activity.homeRenderer?.onItemsChanged()
            }
        }

        /**
         * Uses the two-block form of renderOrDefer. The first block shows the toast. The second
         * marks the result card as undone and returns false.
         */
        internal fun onToastEvent(activity: MainActivity, event: Event<String>) {
            event.getContentIfNotHandled()?.let { msg ->
                activity.renderOrDefer({
                    // No toast is shown for an empty message or while isChangingConfigurations is
                    // true.
                    if (msg.isNotEmpty() && !activity.isChangingConfigurations) {
                        Toast.makeText(activity.applicationContext, msg, Toast.LENGTH_LONG).show()
                    }
                }) {
                    activity.resultCard.onRecordUndone()
                    false
                }
            }
        }

        /**
         * Decides what to draw when a result arrives. resultToShowOnRebuild may return the
         * already-rendered result instead of the new one while a held query card is being
         * restored. In that case both are drawn in order: first the returned one, then a card
         * reset, then the new result's query cards, then the new result itself.
         */
        internal fun onProcessedResult(activity: MainActivity, result: ProcessedResult) {
            // Read once and reused for every check below.
            val restoringQueryCard = activity.restoringHeldQueryCard
            if (restoringQueryCard) {
                activity.restoredQueryCardPaused = false
                activity.heldQueryCardRestored = true
            }
            val rendered = ResultAutoResetPolicy.resultToShowOnRebuild(
                result,
                activity.viewModel.renderedResult,
                restoringQueryCard
            )
            showProcessedResult(activity, rendered)
            // A replay is scheduled only for a restoration whose hold is not paused.
            if (restoringQueryCard && !activity.queryResultHoldPaused) activity.scheduleQueryCardReplay()
            // Reference comparison: only a different object triggers the redraw, not a merely
            // equal one.
            if (rendered !== result) {
                // 再構築時に別の結果を表示した場合は、カード状態を戻してから最新結果のカードを描き直す。
                activity.renderOrDefer { activity.resultCard.reset(); false }
                if (result.queryCards.isNotEmpty()) {
                    activity.renderOrDefer {
                        activity.resultCard.onCardShown()
                        activity.showQueryCards(result.queryCards)
                        false
                    }
                }
                // 最新結果の本文・見出し・アクションを描画し、描画済み結果として登録する。
                showProcessedResult(activity, result)
            }
            // isProcessing holds a nullable value, so null counts as not processing.
            if (restoringQueryCard && activity.viewModel.isProcessing.value == true) {
                // 復元中に処理が進行していればカード状態をリセットする。
                activity.renderOrDefer { activity.resultCard.reset(); false }
            }
        }

        /**
         * Draws nothing for an empty text, which includes query cards, heading and action.
         * Otherwise one render block shows the result state and registers the result with the
         * ViewModel. It then replays query cards if needed, sets heading, text and action, and
         * applies the hold rules.
         */
        private fun showProcessedResult(activity: MainActivity, result: ProcessedResult) {
            val text = result.text
            if (text.isNotEmpty()) {
                activity.renderOrDefer {
                    // 体感タイミング計測を画面表示直前にまとめて出力する
                    VoiceTiming.mark("to_screen")
                    VoiceTiming.flush()
                    activity.showResultState()
                    activity.viewModel.onResultRendered(result)
                    // The check receives the restored deadline, the current elapsedRealtime,
                    // whether this result has query cards, and whether a card is already shown.
                    // The replayed cards come from queryCardsForReplay, not directly from
                    // result.queryCards.
                    if (ResultAutoResetPolicy.replayQueryCardsOnRebuild(
                            activity.restoredQueryResultDeadline,
                            SystemClock.elapsedRealtime(),
                            result.queryCards.isNotEmpty(),
                            activity.resultCard.cardShown
                        )
                    ) {
                        // 再構築時に問い合わせカードを再表示する。
                        activity.resultCard.onCardShown()
                        activity.showQueryCards(activity.viewModel.queryCardsForReplay(result))
                    }
                    // Checked after a replayed card has been marked shown, so the state consulted
                    // here already counts that card.
                    if (activity.resultCard.shouldRevealPlainText()) {
                        activity.showPlainResultText()
                    }
                    activity.applyResultHeading(result.heading)
                    activity.voiceResultText.text = text
                    activity.showResultAction(result.action)
                    // 問い合わせ結果・会話結果・保持指定のあるアクションは画面に残す
                    if (result.isQueryResult) activity.holdQueryResult()
                    if (result.isConversationResult) activity.holdConversationResult()
                    // A query result whose action has holdOnScreen is held both as a query result
                    // and as a conversation result.
                    if (result.action?.holdOnScreen == true) activity.holdConversationResult()
                    true
                }
            }
        }

        /**
         * Errors are dropped once a held query card has been restored, and when the ViewModel
         * flags the error as stale. An accepted error marks the card as errored before it reveals
         * plain text and sets the ERROR heading.
         */
        internal fun onErrorText(activity: MainActivity, text: String) {
            if (activity.heldQueryCardRestored) return
            if (activity.viewModel.errorIsStale) return  // 古いエラーは再表示しない
            if (text.isNotEmpty()) {
                activity.renderOrDefer {
                    // 体感タイミング計測を画面表示直前にまとめて出力する
                    VoiceTiming.mark("to_screen")
                    VoiceTiming.flush()
                    activity.showResultState()
                    activity.resultCard.onError()
                    activity.showPlainResultText()
                    activity.applyResultHeading(ResultHeading.ERROR)
                    activity.voiceResultText.text = text
                    true
                }
            }
        }

        /**
         * Acts only on a state with at least one id. When keepQueryCardOnNewRound says the query
         * card must stay, the undo bar and record card sequence is wrapped in a DeferredRender and
         * queued. Otherwise the same sequence runs at once, so both branches must be changed
         * together.
         */
        internal fun onRecordUndoEvent(activity: MainActivity, event: Event<MainViewModel.RecordUndoState>) {
            val state = event.getContentIfNotHandled()
            if (state != null && state.ids.isNotEmpty()) {
                if (ResultAutoResetPolicy.keepQueryCardOnNewRound(
                        activity.queryResultHoldPaused,
                        activity.queryCardReplayPending
                    )
                ) {
                    // 問い合わせカードを保持中は、Undoバーと記録カードの表示を後回しにする。
                    val queued = DeferredRender({
                        activity.showRecordUndoSnackbar(state)
                        // Even inside the queued block, the record card goes through a nested
                        // renderOrDefer, the same path as the direct branch.
                        if (state.showCard) activity.renderOrDefer {
                            activity.resultCard.onCardShown()
                            activity.showRecordCard(state.names, state.location, state.category,
                                state.quantityNote, state.placed)
                            activity.notifyRecordShown(state)
                            false
                        }
                        false
                    })
                    activity.queryCardBusyResults.add(queued)
                } else {
                    activity.showRecordUndoSnackbar(state)
                    if (state.showCard) activity.renderOrDefer {
                        activity.resultCard.onCardShown()
                        activity.showRecordCard(state.names, state.location, state.category,
                            state.quantityNote, state.placed)
                        activity.notifyRecordShown(state)
                        false
                    }
                }
            }
        }

        /**
         * Refreshes the query card from the item carried by the event, then reports the failure
         * with the location formatted by PendingLocation.display.
         */
        internal fun onLocationSaveFailed(activity: MainActivity, event: Event<Item>) {
            event.getContentIfNotHandled()?.let { item ->
                activity.refreshQueryCard(item)
                Toast.makeText(
                    activity,
                    activity.getString(R.string.query_card_location_save_failed, PendingLocation.display(item.location)),
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        internal fun onEditSaveFailed(activity: MainActivity, event: Event<Item>) {
            event.getContentIfNotHandled()?.let { item ->
                // カードを通知された内容で更新し、保存失敗を知らせる。
                activity.refreshQueryCard(item)
                Toast.makeText(activity, R.string.query_card_edit_save_failed, Toast.LENGTH_LONG).show()
            }
        }

        /**
         * The paused argument is not used; updateQueryResultHoldPause is called the same way for
         * true, false and null.
         */
        internal fun onQueryHoldPauseChanged(activity: MainActivity, paused: Boolean?) {
            // 一時停止状態の変化に結果の保持を追従させる。
            activity.updateQueryResultHoldPause()
        }

        internal fun onImageSaveFailed(activity: MainActivity, event: Event<Item>) {
            if (event.getContentIfNotHandled() != null) {
                Toast.makeText(activity, R.string.query_card_image_save_failed, Toast.LENGTH_LONG).show()
            }
        }

        /**
         * Returns early unless the fragment tagged ItemEditSheet is an ItemEditSheetFragment for
         * the same itemId, so a sheet for another item is left alone. Three outcomes follow:
         * reattach callbacks to a found target, close a stale sheet with a toast, or wait while
         * restoration is still running.
         */
        internal fun onQueryCardEditRestored(activity: MainActivity, event: Event<MainViewModel.QueryCardEditRestored>) {
            event.getContentIfNotHandled()?.let { restored ->
                val sheetManager = activity.supportFragmentManager
                val sheet = (sheetManager.findFragmentByTag("ItemEditSheet") as? ItemEditSheetFragment)
                    ?.takeIf { it.itemId == restored.itemId } ?: return
                // 通常の編集対象を優先し、無ければ復元されたitemを使う。
                val target = activity.viewModel.queryCardEditTarget(restored.itemId) ?: restored.item
                if (target != null) {
                    activity.attachEditSheetCallbacks(sheet, target)
                } else if (!activity.viewModel.isRestoringQueryCardEdit(restored.itemId)) {
                    // 対象が無く復元中でもなければ、古くなったシートを閉じる。
                    // 状態保存後でも閉じられるよう dismissAllowingStateLoss を使う。
                    sheet.dismissAllowingStateLoss()
                    Toast.makeText(activity, R.string.query_card_edit_stale, Toast.LENGTH_LONG).show()
                }
                // 復元中のときはここでは何もしない。
            }
        }

        /**
         * The event content is the item name shown in the undo message.
         */
        internal fun onDeleteUndo(activity: MainActivity, event: Event<String>) {
            event.getContentIfNotHandled()?.let { activity.showDeleteUndoSnackbar(it) }
        }

        internal fun onAgentConfirm(activity: MainActivity, pending: AgentConfirmGate.Pending) {
            activity.renderAgentConfirm(pending)
        }

        /**
         * Returns the screen to idle before opening the vision sheet with the result.
         */
        internal fun onVisionResult(activity: MainActivity, event: Event<MainViewModel.VisionResult>) {
            event.getContentIfNotHandled()?.let { result ->
                activity.showIdleState()
                activity.showVisionSheet(result)
            }
        }

        /**
         * Returns the screen to idle, then shows the message as a long toast.
         */
        internal fun onIdleError(activity: MainActivity, event: Event<String>) {
            event.getContentIfNotHandled()?.let { msg ->
                activity.showIdleState()
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            }
        }

        internal fun onToast(activity: MainActivity, event: Event<String>) {
            event.getContentIfNotHandled()?.let { msg ->
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            }
        }

        /**
         * The Boolean content is ignored; any unhandled event shows the DONE heading with the
         * delete-cancelled text.
         */
        internal fun onDeleteCancelled(activity: MainActivity, event: Event<Boolean>) {
            event.getContentIfNotHandled()?.let {
                activity.showResultState()
                activity.applyResultHeading(ResultHeading.DONE)
                activity.voiceResultText.text = activity.getString(R.string.delete_cancelled)
            }
        }
    }

    // ===== 削除の取り消しUndoバー =====
    // Undoバーはホームのアンカー（無ければ音声FAB）の上に出す。横向きではアンカーを付けない。
    private fun showDeleteUndoSnackbar(itemName: String) {
        // In landscape the anchor is null, and setAnchorView(null) leaves the bar unanchored.
        val anchor = undoSnackbarAnchor()
        // Uses a custom 5000 ms duration. Tapping Undo calls cancelDelete, and the dismissal that
        // follows carries DISMISS_EVENT_ACTION. Every other dismissal, such as a timeout, a swipe
        // or being replaced, calls confirmDelete.
        val sb = Snackbar.make(
            findViewById(android.R.id.content),
            getString(R.string.delete_undo_message, itemName),
            5000
        ).setAnchorView(anchor)
            .setAction(getString(R.string.delete_undo_action)) { viewModel.cancelDelete() }
            .addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    // Undoで閉じた場合以外は削除を確定する。
                    if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) viewModel.confirmDelete()
                }
            })
        // Styling is applied before show and skipped when there is no home renderer.
        homeRenderer?.styleUndoBar(sb)
        sb.show()
    }

    /**
     * In portrait, falls back to voiceFabLayout when the renderer or its undoAnchor is null;
     * voiceFabLayout is lateinit, so it must be set before this is called.
     */
    private fun undoSnackbarAnchor(): View? {
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) return null
        return homeRenderer?.undoAnchor() ?: voiceFabLayout
    }
}
