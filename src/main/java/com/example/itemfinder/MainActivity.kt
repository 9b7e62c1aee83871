/*
 * Hosts the main home screen, which covers voice input, result and status panels, query cards and
 * image input. onCreate applies the saved theme, returns to login if the auth gate requires it,
 * and otherwise inflates the layout. It parses any saved Bundle into restored* fields, and
 * initComponents consumes them once. There, ResultAutoResetPolicy compares those saved values with
 * the ViewModel's live result and decides what gets restored. Three activity-result launchers hand
 * camera or gallery images to onImagePicked. A fragment lifecycle callback recomputes the
 * query-result hold pause whenever a query card sheet is created or destroyed.
 */
package com.example.itemfinder

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.example.itemfinder.analytics.HeartbeatReporter
import com.example.itemfinder.auth.AuthEventBus
import com.example.itemfinder.auth.AuthStateManager
import com.example.itemfinder.auth.LoginActivity
import com.example.itemfinder.auth.MainAuthGate
import com.example.itemfinder.data.entity.Item
import com.example.itemfinder.permission.PermissionManager
import com.example.itemfinder.schedule.ScheduleReminderScheduler
import com.example.itemfinder.service.AgentConfirmGate
import com.example.itemfinder.service.DeferredRender
import com.example.itemfinder.service.DeferredResults
import com.example.itemfinder.service.HeardTextEdit
import com.example.itemfinder.service.HeldQueryResultCodec
import com.example.itemfinder.service.IntentCodeLabel
import com.example.itemfinder.service.IntentRecognitionService
import com.example.itemfinder.service.LateResultPolicy
import com.example.itemfinder.service.PendingLocation
import com.example.itemfinder.service.ProcessedResult
import com.example.itemfinder.service.QueryCardEditRewire
import com.example.itemfinder.service.QuickLocationChange
import com.example.itemfinder.service.RecordEntries
import com.example.itemfinder.service.ResultAction
import com.example.itemfinder.service.ResultAutoResetPolicy
import com.example.itemfinder.service.ResultCardState
import com.example.itemfinder.service.ResultHeading
import com.example.itemfinder.service.SenseVoiceRecognitionManager
import com.example.itemfinder.service.VoiceEntrySourceSlot
import com.example.itemfinder.service.VoiceSessionPolicy
import com.example.itemfinder.service.VoiceStartGate
import com.example.itemfinder.ui.home.CoachTarget
import com.example.itemfinder.ui.home.HomePhase
import com.example.itemfinder.ui.home.HomeStyle
import com.example.itemfinder.ui.home.HomeStyleIntro
import com.example.itemfinder.ui.home.HomeStylePicker
import com.example.itemfinder.ui.home.HomeStylePrefs
import com.example.itemfinder.ui.home.HomeStyleRenderer
import com.example.itemfinder.ui.home.HomeStyleRenderers
import com.example.itemfinder.ui.sheet.ItemEditSheetFragment
import com.example.itemfinder.ui.sheet.LocationPickerSheetFragment
import com.example.itemfinder.ui.sheet.VisionRecognizeSheetFragment
import com.example.itemfinder.ui.theme.BaseActivity
import com.example.itemfinder.ui.theme.ThemeManager
import com.example.itemfinder.ui.util.Event
import com.example.itemfinder.ui.viewmodel.MainViewModel
import com.example.itemfinder.ui.widget.AgentProgressView
import com.example.itemfinder.ui.widget.CoachMarkOverlay
import com.example.itemfinder.ui.widget.CoachMarkPrefs
import com.example.itemfinder.ui.widget.LandscapeDockFit
import com.example.itemfinder.ui.widget.LandscapeResultFit
import com.example.itemfinder.ui.widget.VisibleOnlyTouchDelegate
import com.example.itemfinder.ui.widget.VoiceFabLayout
import com.example.itemfinder.ui.widget.VoiceFabStatePolicy
import com.example.itemfinder.util.ImageCompressor
import com.example.itemfinder.util.VoiceTiming
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import java.io.File
import kotlin.math.ceil
import kotlinx.coroutines.launch

/**
 * Besides hosting the voice controls, the activity implements
 * ItemEditSheetFragment.GroupOptionsProvider for the item edit sheet.
 */
class MainActivity : BaseActivity(), ItemEditSheetFragment.GroupOptionsProvider {

    /*
     * Hosts the home screen and turns ViewModel observations into screen updates. Companion handlers
     * each take the activity plus an event or result, unwrap it, and pass most drawing through
     * renderOrDefer instead of touching views directly. The activity keeps state that these handlers
     * share: the ResultCardState, a queue of renders held back while a query card is kept, and flags
     * for whether a held query card was restored or paused. Processed results, errors, record undo,
     * delete undo and edit-sheet restoration all read or change that state, so the order in which a
     * handler resets the card, shows cards and sets text matters.
     */
    private companion object {
        /**
         * Bundle keys written by onSaveInstanceState and read back in onCreate. The camera URI is
         * stored as a string and rebuilt with Uri.parse.
         */
        const val KEY_PENDING_CAMERA_URI = "pending_camera_uri"
        const val KEY_QUERY_RESULT_PAUSED = "query_result_paused"
        const val KEY_CONVERSATION_RESULT_HELD = "conversation_result_held"
        const val KEY_CONVERSATION_RESULT_TEXT = "conversation_result_text"
        const val KEY_QUERY_RESULT_DEADLINE = "query_result_deadline"
        const val KEY_QUERY_RESULT_JSON = "query_result_json"
        const val HOME_STYLE_HINT_MS = 6_000
        const val AGENT_CONFIRM_MIN_SHOW_MS = 3_000L
        const val AGENT_CONFIRM_MAX_SHOW_MS = 60_000L
        const val AGENT_CONFIRM_MARGIN_MS = 2_000L
        const val COACH_STEP_COUNT = 4
        const val VISION_SHEET_TAG = "vision_recognize_sheet"
        const val REQUEST_QUERY_CARD_LOCATION = "main_query_card_location"

        // ViewModel の監視から呼ばれるハンドラ

        /**
         * Opens ItemListActivity focused on the item id under the extra key extra_focus_item_id.
         * The timing marks are flushed inside the render block, so they cover the moment just
         * before navigation.
         */
        internal fun onOpenItemList(activity: MainActivity, event: Event<String>) {
            event.contentIfNotHandled?.let { itemId ->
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
            if (event.contentIfNotHandled != null) {
                // With no homeRenderer the change notification is dropped.
                if (activity::homeRenderer.isInitialized) activity.homeRenderer.onItemsChanged()
            }
        }

        /**
         * Uses the two-block form of renderOrDefer. The first block shows the toast. The second
         * marks the result card as undone and returns false.
         */
        internal fun onToastEvent(activity: MainActivity, event: Event<String>) {
            event.contentIfNotHandled?.let { msg ->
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
            val state = event.contentIfNotHandled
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
            event.contentIfNotHandled?.let { item ->
                activity.refreshQueryCard(item)
                Toast.makeText(
                    activity,
                    activity.getString(R.string.query_card_location_save_failed, PendingLocation.display(item.location)),
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        internal fun onEditSaveFailed(activity: MainActivity, event: Event<Item>) {
            event.contentIfNotHandled?.let { item ->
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
            if (event.contentIfNotHandled != null) {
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
            event.contentIfNotHandled?.let { restored ->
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
            event.contentIfNotHandled?.let { activity.showDeleteUndoSnackbar(it) }
        }

        internal fun onAgentConfirm(activity: MainActivity, pending: AgentConfirmGate.Pending?) {
            activity.renderAgentConfirm(pending)
        }

        /**
         * Returns the screen to idle before opening the vision sheet with the result.
         */
        internal fun onVisionResult(activity: MainActivity, event: Event<MainViewModel.VisionResult>) {
            event.contentIfNotHandled?.let { result ->
                activity.showIdleState()
                activity.showVisionSheet(result)
            }
        }

        /**
         * Returns the screen to idle, then shows the message as a long toast.
         */
        internal fun onIdleError(activity: MainActivity, event: Event<String>) {
            event.contentIfNotHandled?.let { msg ->
                activity.showIdleState()
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            }
        }

        internal fun onToast(activity: MainActivity, event: Event<String>) {
            event.contentIfNotHandled?.let { msg ->
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            }
        }

        /**
         * The Boolean content is ignored; any unhandled event shows the DONE heading with the
         * delete-cancelled text.
         */
        internal fun onDeleteCancelled(activity: MainActivity, event: Event<Boolean>) {
            event.contentIfNotHandled?.let {
                activity.showResultState()
                activity.applyResultHeading(ResultHeading.DONE)
                activity.voiceResultText.text = activity.getString(R.string.delete_cancelled)
            }
        }
    }

    /**
     * Set to false because onCreate runs its own check through MainAuthGate before inflating any
     * views.
     */
    override var checksLoginOnStart = false

    private val TAG = "MainActivity"

    private lateinit var viewModel: MainViewModel

    private lateinit var homeStyle: HomeStyle
    private lateinit var homeRenderer: HomeStyleRenderer
    /** 风格选择弹窗引用。 */
    private var stylePickerDialog: AlertDialog? = null
    private lateinit var themeManager: ThemeManager
    /** 相机拍照输出 URI；重建时从 savedInstanceState 恢复。 */
    private var pendingCameraUri: Uri? = null
    /** 重建时从 savedInstanceState 读出的状态，在组件初始化时消费。 */
    private var restoredQueryCardPaused = false
    /**
     * Null means there is no restored value; the hold methods consume these once and clear them.
     */
    private var restoredQueryResultDeadline: Long? = null
    private var restoredConversationResultHeld: Boolean? = null
    private var restoredConversationResultText: String? = null
    /** 重建时从 savedInstanceState 解码的查询结果。 */
    private var restoredQueryResult: ProcessedResult? = null
    /**
     * Tracks the result card through shown, error, undone and reset steps, and answers
     * shouldRevealPlainText; every companion handler reads or changes this one instance.
     */
    private val resultCard = ResultCardState()
    /**
     * Set by scheduleQueryCardReplay and cleared when the replay runs or is cancelled;
     * renderOrDefer passes it to keepQueryCardOnNewRound.
     */
    private var queryCardReplayPending = false
    /** 查询卡是否在屏（显示查询卡时为 true、显示记录卡时为 false）。 */
    private var queryCardsOnScreen = false
    /**
     * Set by the first processed result that arrives while a held query card is being restored;
     * from then on onErrorText drops every error text.
     */
    private var heldQueryCardRestored = false
    /**
     * True while a query result card is held; at the end of the undo window it is OR-ed with
     * conversationResultHeld and passed to the policy as resultHeld.
     */
    private var queryResultHeld = false
    /**
     * Read with queryCardReplayPending by keepQueryCardOnNewRound; when that returns true, a new
     * round leaves the query card in place instead of drawing the heard text.
     */
    private var queryResultHoldPaused = false
    /**
     * Absolute SystemClock.elapsedRealtime time at which the held query card resets; 0 means no
     * query hold.
     */
    private var queryResultDeadline = 0L
    // true = the shown result is held from a conversation entry.
    private var conversationResultHeld = false
    /**
     * SystemClock.elapsedRealtime value from when a conversation answer appeared, compared with
     * the current elapsedRealtime for both the final-result grace check and the partial-speech
     * grace check; elapsed time is unaffected by wall-clock changes.
     */
    private var conversationResultShownAt = 0L
    /**
     * Set once by navigateToLogin and never reset here. It keeps later auth events from starting a
     * second login screen.
     */
    private var navigatingToLogin = false

    /** 本次实例是否重建自 savedInstanceState。 */
    private var recreatedFromSavedState = false

    /**
     * Starts as the raw saved pause flag. initComponents then overwrites restoredQueryCardPaused
     * with ResultAutoResetPolicy.restoreHeldQueryCard, so after that point this getter reflects
     * the policy's decision.
     */
    private val restoringHeldQueryCard: Boolean
        get() = restoredQueryCardPaused

    // ==================== Views ====================
    private lateinit var btnVision: View
    private lateinit var btnHelp: View
    private lateinit var btnSettings: View
    private lateinit var btnItemList: View

    // -- Voice space --
    /** 语音按钮布局，持有图标、呼吸与处理动画。 */
    private lateinit var voiceFabLayout: VoiceFabLayout
    private lateinit var voiceHeardText: TextView
    private lateinit var btnVoice: FloatingActionButton
    private lateinit var fabTip: TextView
    private lateinit var voiceResultText: TextView
    private lateinit var volumeWave: LinearLayout
    private var volumeWaveBars: List<View> = emptyList()
    /** 音量波形各条的基础高度。 */
    private val volumeWaveBaseHeights = listOf(7, 14, 20, 11, 17, 8, 13)

    private lateinit var agentProgressView: AgentProgressView

    /** 当前显示中的确认条及其待确认项。 */
    private var agentConfirmShown: Pair<AgentConfirmGate.Pending, Snackbar>? = null

    private lateinit var coachOverlay: CoachMarkOverlay

    // -- Result / status spaces --
    private lateinit var idleContainer: LinearLayout
    private lateinit var listeningContainer: LinearLayout
    private lateinit var processingContainer: LinearLayout
    /**
     * Its visibility decides whether a cancelled edit reschedules the auto-clear.
     */
    private lateinit var resultContainer: LinearLayout
    private lateinit var resultLabel: TextView
    /**
     * The tag of this view holds the pending ResultAction that onResultActionClicked reads.
     */
    private lateinit var resultAction: TextView
    private lateinit var btnResultDismiss: MaterialButton
    private lateinit var recordCard: MaterialCardView
    /**
     * Unlike the other record-card views, this one is nullable, so a layout without
     * record_card_stack leaves it null instead of failing.
     */
    private var recordCardStack: LinearLayout? = null
    private lateinit var recordCardItem: TextView
    private lateinit var recordCardLocationRow: View
    private lateinit var recordCardLocation: TextView
    private lateinit var recordCardCategory: TextView
    private lateinit var recordCardTitle: TextView
    private lateinit var recordCardIntent: TextView
    private lateinit var recordCardEdit: Button
    /** 当前显示的查询大卡对应的物品；null = 记录卡 / 堆叠卡 / 空闲。 */
    private var queryCardItem: Item? = null
    private lateinit var contentCard: MaterialCardView

    /**
     * Posts onto the main looper so onAutoReset runs on the UI thread. The runnable is held in a
     * field so the same instance can later be passed to removeCallbacks.
     */
    private val autoResetHandler = Handler(Looper.getMainLooper())
    private val autoResetRunnable = Runnable { onAutoReset() }
    /**
     * Default 10-second reset for ordinary results; held query results use
     * ResultAutoResetPolicy.delayMs(true) instead.
     */
    private val AUTO_RESET_DELAY_MS = 10000L
    /**
     * Delay in milliseconds between a listen-mode final result and the check that may switch back
     * to the listening view and restart recognition: 3_000 ms is 3 seconds.
     */
    private val RECORD_UNDO_WINDOW_MS = 3_000L

    // -- Listen state --
    /**
     * When true, entering the listening state keeps the heard text, and showing a result leaves
     * the voice button's state alone.
     */
    private var isListenMode = false

    private lateinit var voiceInputText: TextView
    // 识别文字编辑对话框，null = 未显示
    private var heardTextEditDialog: AlertDialog? = null

    /**
     * Two separate DeferredResults queues. queryCardBusyResults is drained by
     * queryCardReplayRunnable through replayQueryCardBusyResults, independently of
     * deferredResults.
     */
    private val deferredResults = DeferredResults<DeferredRender>()
    private val queryCardBusyResults = DeferredResults<DeferredRender>()
    private val queryCardReplayRunnable = Runnable { replayQueryCardBusyResults() }

    /**
     * Second main-looper handler that is used only for restoreFabTipRunnable. This keeps its
     * callbacks separate from the auto-reset ones.
     */
    private val fabTipHandler = Handler(Looper.getMainLooper())
    // 到时后按当前状态恢复状态提示
    private val restoreFabTipRunnable = Runnable { refreshFabTip() }

    // ==================== Permissions ====================
    private lateinit var permissionManager: PermissionManager

    // ==================== Image Input (Vision API) ====================
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // Permission was granted from the prompt, so the camera is opened directly.
            launchCamera()
        } else {
            // When the permission is denied, the user sees a long toast and the flow falls back to
            // the gallery instead of ending.
            Toast.makeText(this, getString(R.string.vision_camera_permission_denied),
                Toast.LENGTH_LONG).show()
            // Fallback to gallery
            pickFromGallery()
        }
    }

    /**
     * Launchers are created in field initializers because the Activity Result API requires
     * registration before the activity reaches STARTED.
     */
    private val galleryLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // GetContent delivers null when the user cancels the picker, and nothing happens in
            // that case.
            onImagePicked(uri)
        }
    }

    private val takePictureLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) {
            // TakePicture only reports success, so the image is read from pendingCameraUri. That
            // URI is kept across recreation through KEY_PENDING_CAMERA_URI, so a result arriving
            // after recreation still finds its file.
            pendingCameraUri?.let { uri -> onImagePicked(uri) }
        }
    }


    // ==================== Voice Input ====================
    private lateinit var speechVoiceRecognitionManager: SenseVoiceRecognitionManager
    /**
     * isListening and isListenMode are always checked together: either one being true makes
     * onPause and onStop call stopListening and makes onResume skip the hold countdown.
     */
    private var isListening = false
    private var heardText: String? = null  // 上次识别的文本
    /** 语音入口来源 */
    private val voiceEntrySource = VoiceEntrySourceSlot()


    // ==================== Lifecycle ====================
    override fun onCreate(savedInstanceState: Bundle?) {
        // 先应用已保存的主题，再调用 super.onCreate。
        themeManager = ThemeManager(this)
        // The theme is applied before super.onCreate so that views inflated later in this method
        // already use it.
        themeManager.applyCurrentTheme(this)
        super.onCreate(savedInstanceState)
        // 按鉴权态判断是否需要返回登录页。
        if (MainAuthGate.shouldReturnToLogin(AuthStateManager.getInstance(this).authState.value)) {
            // This exits before setContentView, initViews and initComponents. On this path every
            // lateinit view field and viewModel stays unassigned, so no later code may touch them.
            navigateToLogin()
            return
        }
        setContentView(R.layout.activity_main)

        // 恢复相机输出 URI。
        savedInstanceState?.getString(KEY_PENDING_CAMERA_URI)?.let {
            pendingCameraUri = Uri.parse(it)
        }
        // 记录本次是否为重建。
        recreatedFromSavedState = savedInstanceState != null
        // 恢复参数只暂存，待组件初始化时再决定是否使用。
        if (savedInstanceState != null) {
            // getLong returns 0 when the key is absent. The saved deadline is passed through the
            // policy together with the paused flag and elapsedRealtime. That clock counts from
            // boot, so it stays comparable after process death.
            restoredQueryResultDeadline = savedInstanceState.getLong(KEY_QUERY_RESULT_DEADLINE, 0L)
                .let { savedDeadline ->
                    ResultAutoResetPolicy.restoredDeadline(
                        saved = savedDeadline,
                        paused = savedInstanceState.getBoolean(KEY_QUERY_RESULT_PAUSED),
                        now = SystemClock.elapsedRealtime()
                    )
                }
            // getBoolean yields false when the key is absent, so by default the card is treated as
            // not paused.
            restoredQueryCardPaused = savedInstanceState.getBoolean(KEY_QUERY_RESULT_PAUSED)
            restoredConversationResultHeld = savedInstanceState.getBoolean(KEY_CONVERSATION_RESULT_HELD)
            restoredConversationResultText = savedInstanceState.getString(KEY_CONVERSATION_RESULT_TEXT)
            // A null or unreadable string goes to the codec as-is. The decoded result is only held
            // here and is applied later, in initComponents.
            restoredQueryResult = HeldQueryResultCodec.decode(savedInstanceState.getString(KEY_QUERY_RESULT_JSON))
            // Logs -1 for the query card count when no query result was decoded. This
            // distinguishes that case from an empty card list.
            Log.d(TAG, "按 Bundle 重建：常驻回答=$restoredConversationResultHeld，文本长度=${restoredConversationResultText?.length ?: 0}，停留查询卡=${restoredQueryResult?.queryCards?.size ?: -1}")
        }

        // Created before initViews and checkMicrophonePermission, both of which may need it.
        permissionManager = PermissionManager(this)

        // initViews runs first so the lateinit view fields are assigned before initComponents sets
        // up the voice button, click listeners and observers.
        initViews()
        checkMicrophonePermission()
        initComponents()

        // 选址结果回传 → 查询卡地点纠正。
        supportFragmentManager.setFragmentResultListener(REQUEST_QUERY_CARD_LOCATION, this, { _, bundle ->
            onQueryCardLocationPicked(LocationPickerSheetFragment.parseResult(bundle))
        })
        // 查询卡 sheet 创建或销毁时，更新查询结果停留的暂停状态。
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
            // Registered with recursive=false, so only fragments owned directly by
            // supportFragmentManager trigger these callbacks.
            override fun onFragmentCreated(fm: androidx.fragment.app.FragmentManager, f: androidx.fragment.app.Fragment, savedInstanceState: android.os.Bundle?) {
                // Creating a query card sheet recomputes the pause state, so the result's hold
                // timer can be paused while the sheet is open.
                if (isQueryCardSheet(f)) updateQueryResultHoldPause()
            }
            override fun onFragmentDestroyed(fm: androidx.fragment.app.FragmentManager, f: androidx.fragment.app.Fragment) {
                // Destroying the sheet triggers the same recomputation, which lets the hold
                // resume.
                if (isQueryCardSheet(f)) updateQueryResultHoldPause()
            }
        }, false)
        // Both jobs start on every onCreate, recreation included, and are launched in
        // lifecycleScope.
        rebuildScheduleReminders()
        reportHeartbeat()
    }

    /** 心跳上报，fire-and-forget。 */
    private fun reportHeartbeat() {
        // lifecycleScope cancels this coroutine when the activity is destroyed, so a report still
        // in flight is dropped.
        lifecycleScope.launch { HeartbeatReporter.reportIfNeeded(this@MainActivity) }
    }

    /** 按服务端数据重建提醒闹钟。 */
    private fun rebuildScheduleReminders() {
        // Like the heartbeat, this is tied to lifecycleScope and is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch { ScheduleReminderScheduler.rebuildFromServer(this@MainActivity) }
    }

    /**
     * Must run after the Bundle parsing in onCreate, because it reads the restored* fields. It
     * also needs initViews to have run first.
     */
    private fun initComponents() {
        viewModel = ViewModelProvider(this)[MainViewModel::class.java]
        // The ViewModel survives configuration changes. Its renderedResult is therefore consulted
        // alongside the saved pause flag to decide whether a held query card is really being
        // restored.
        restoredQueryCardPaused = ResultAutoResetPolicy.restoreHeldQueryCard(
            restoredQueryCardPaused,
            viewModel.renderedResult
        )
        // The saved query result is applied only when the policy returns non-null for the given
        // deadline, current time and live result.
        ResultAutoResetPolicy.queryResultToRestore(
            savedDeadline = restoredQueryResultDeadline,
            now = SystemClock.elapsedRealtime(),
            saved = restoredQueryResult,
            live = viewModel.processedResult.value
        )?.let(viewModel::restoreQueryResult)
        // Cleared so the decoded result is applied at most once.
        restoredQueryResult = null
        // A null held flag, meaning no Bundle, is compared with true and so counts as false.
        ResultAutoResetPolicy.conversationResultToRestore(
            savedHeld = restoredConversationResultHeld == true,
            savedText = restoredConversationResultText,
            live = viewModel.processedResult.value
        )?.let(viewModel::restoreConversationResult)
        // Cleared after use for the same reason as restoredQueryResult.
        restoredConversationResultText = null
        // Speech recognition is set up before the voice button, and observers are attached last,
        // after all listeners are in place.
        initSpeechRecognitionIfNeeded()
        setupVoiceButton()
        setupClickListeners()
        observeViewModel()
        observeAuthEvents()
    }

    /*
     * Drives the home screen. It binds the views, sends the user back to login when an auth event
     * arrives, and, in landscape layouts, fits the dock and the result area into the content card.
     * initViews looks up every view and builds the home-style renderer from saved prefs. It then
     * installs the landscape fitters, shows the idle state, and handles the launch intent only when
     * the activity was not recreated from saved state. Both fitters read the space they currently
     * borrow from negative margins, ask a fit calculator for targets, and write layout params only
     * when the targets differ. navigateToLogin is guarded by a flag, so repeated auth events start
     * login only once.
     */

    private fun observeAuthEvents() {
        // The collection runs in lifecycleScope and is cancelled with the activity. Every
        // LoginRequired event goes to navigateToLogin, and its guard absorbs duplicates.
        lifecycleScope.launch {
            AuthEventBus.events.collect { event ->
                when (event) {
                    is AuthEventBus.AuthEvent.LoginRequired -> navigateToLogin()
                }
            }
        }
    }

    // ── 跳转登录 ─────────────────────────────────────────

    /**
     * 跳转到登录页 (只跳一次), 清空任务栈并结束当前页。
     */
    fun navigateToLogin() {
        if (navigatingToLogin) return
        navigatingToLogin = true
        val intent = Intent(this, LoginActivity::class.java).apply {
            // CLEAR_TASK only takes effect together with NEW_TASK. It clears the back stack, so
            // Back cannot return to this screen.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
        finish()
    }

    // ── 初始化 ────────────────────────────────────────────

    private fun initViews() {
        // Every lateinit view must be assigned here before any state method touches it.
        btnSettings = findViewById(R.id.btn_settings)
        btnItemList = findViewById(R.id.btn_item_list)
        btnHelp = findViewById(R.id.btn_help)
        btnVision = findViewById(R.id.btn_vision)
        contentCard = findViewById(R.id.content_card)

        idleContainer = findViewById(R.id.idle_container)
        listeningContainer = findViewById(R.id.listening_container)
        resultContainer = findViewById(R.id.result_container)
        processingContainer = findViewById(R.id.processing_container)
        agentProgressView = findViewById(R.id.processing_agent_progress)
        coachOverlay = findViewById(R.id.coach_overlay)
        fabTip = findViewById(R.id.fab_tip)

        voiceInputText = findViewById(R.id.voice_input_text)
        volumeWave = findViewById(R.id.volume_wave)
        setupVolumeWave()
        voiceResultText = findViewById(R.id.voice_result_text)
        resultLabel = findViewById(R.id.result_label)
        voiceHeardText = findViewById(R.id.voice_heard_text)
        voiceHeardText.setOnClickListener { openHeardTextEditor() }
        resultAction = findViewById(R.id.result_action)
        resultAction.setOnClickListener { onResultActionClicked() }

        voiceFabLayout = findViewById(R.id.voice_fab_layout)
        btnVoice = findViewById(R.id.btn_voice)
        btnResultDismiss = findViewById(R.id.btn_result_dismiss)
        btnResultDismiss.setOnClickListener { dismissResultNow() }

        recordCard = findViewById(R.id.record_card)
        recordCardItem = findViewById(R.id.record_card_item)
        recordCardLocation = findViewById(R.id.record_card_location)
        recordCardCategory = findViewById(R.id.record_card_category)
        recordCardLocationRow = findViewById(R.id.record_card_location_row)
        recordCardTitle = findViewById(R.id.record_card_title)
        recordCardIntent = findViewById(R.id.record_card_intent)
        recordCardEdit = findViewById(R.id.record_card_edit)
        recordCardStack = findViewById(R.id.record_card_stack)

        // The style is read once, so a change to the preference applies only when the views are
        // initialised again.
        homeStyle = HomeStylePrefs.get(this)
        homeRenderer = HomeStyleRenderers.create(homeStyle, this)

        // The fitters run after the views are bound because they read resultContainer and
        // voiceFabLayout.
        setupLandscapeDockFit()
        setupLandscapeResultFit()
        setupLandscapeDismissTouch()

        showIdleState()
        maybeShowCoachMark()
        maybeShowHomeStyleHint()

        if (!recreatedFromSavedState) {
            handleVoiceEntryIntent(intent)
        }
    }

    /**
     * 横屏布局 (有 home_dock 和提示行时): dock 上缘顶到父容器 padding 之外,
     * 每次布局后按 LandscapeDockFit 算出 dock 向下借用的高度和语音区高度,
     * 布局参数不再变化时按算出的比例缩放提示行和语音区 (pivot 在 dock 底边)。
     */
    private fun setupLandscapeDockFit() {
        // Returns early in layouts without a dock or tip row, so none of the landscape fitting
        // applies there.
        val dock = findViewById<View>(R.id.home_dock) ?: return
        val tipRow = findViewById<View>(R.id.home_dock_tip_row) ?: return
        val card = findViewById<ViewGroup>(R.id.content_card)
        val cardParent = dock.parent as View
        val voiceFabHeight = resources.getDimension(R.dimen.voice_fab_height)
        val fabSize = resources.getDimension(R.dimen.fab_size)
        val collapsedBlock = resources.getDimension(R.dimen.fab_pulse_ring_size) * 1.8f
        val borderWidthPx = resources.getDimensionPixelSize(R.dimen.card_border_width)
        // Inner padding excludes the border. For example, a 16 px padding with a 2 px border gives
        // 14 px.
        val cardInnerPadding = resources.getDimension(R.dimen.card_padding) - borderWidthPx
        val lp = dock.layoutParams as ViewGroup.MarginLayoutParams
        // A negative top margin equal to the parent's top padding lets the dock extend over that
        // padding. For example, paddingTop 24 gives topMargin -24.
        lp.topMargin = -cardParent.paddingTop
        dock.layoutParams = lp
        // 缩放或借用空间后子 view 会超出卡片边界, 不裁剪
        card.clipChildren = false
        card.clipToPadding = false
        val cardRect = Rect()
        // The listener runs after every layout pass and is never removed. It mutates the captured
        // lp in place.
        dock.viewTreeObserver.addOnGlobalLayoutListener {
            val tipLp = tipRow.layoutParams as? ViewGroup.MarginLayoutParams
            val tipBottomMarginPx = (tipLp?.bottomMargin ?: 0)
            // Borrowed space is stored as a negative bottom margin, so the current borrow is
            // recovered by negating it.
            val borrow = -lp.bottomMargin
            // dock 底边到卡片内底边 (扣除边框) 的距离, 已借用部分计入
            cardRect.set(0, 0, dock.width, dock.height)
            card.offsetDescendantRectToMyCoords(dock, cardRect)
            // Example: card height 400, border 2, dock bottom 380 and borrow 10 give 400 - 2 - 380
            // + 10 = 28.
            val distanceFromBottom = (card.height - borderWidthPx - cardRect.bottom + borrow).toFloat()
            // Passing dock.height minus borrow gives the fit the dock height without the borrowed
            // part, so the result does not feed back on itself.
            val fit = LandscapeDockFit.fit(
                (dock.height - borrow).toFloat(),
                (tipRow.height + tipBottomMarginPx).toFloat(),
                voiceFabHeight,
                fabSize,
                collapsedBlock,
                distanceFromBottom,
                cardParent.paddingBottom.toFloat(),
                cardInnerPadding
            )
            val target = fit.borrowBelow.toInt()
            // Params are reassigned only on a change, because assigning layoutParams requests
            // another layout and would fire this listener again without end.
            if (borrow != target) {
                lp.bottomMargin = -target
                dock.layoutParams = lp
            }
            val boxHeight = fit.voiceBoxHeight.toInt()
            // Records whether any param changed this pass, so that scaling is deferred until the
            // layout settles.
            var targetBoxChanged = borrow != target
            val voiceLp = voiceFabLayout.layoutParams
            if (voiceLp.height != boxHeight) {
                voiceLp.height = boxHeight
                voiceFabLayout.layoutParams = voiceLp
                targetBoxChanged = true
            }
            // 本次有布局参数改动时等下一次布局再缩放
            if (!targetBoxChanged) for (v in listOf(tipRow, voiceFabLayout)) {
                v.pivotX = v.width / 2f
                // dock.height minus v.top places the pivot on the dock's bottom edge in v's
                // coordinates, provided v is laid out within the dock. Scaling then shrinks toward
                // that edge.
                v.pivotY = (dock.height - v.top).toFloat()
                v.scaleX = fit.scale
                v.scaleY = fit.scale
            }
        }
    }

    /**
     * 横屏布局 (有提示行时): 每次布局后按 LandscapeResultFit 调整结果区外层容器
     * 向上/向下借用的空间以及结果容器的上下 padding。
     */
    private fun setupLandscapeResultFit() {
        // Only layouts that have the tip row get result fitting.
        if (findViewById<View>(R.id.home_dock_tip_row) == null) return
        val result = resultContainer
        // Assumes the result container sits inside a parent whose own parent supplies the padding
        // that can be borrowed.
        val main = result.parent as View
        val mainParent = main.parent as View
        val lp = main.layoutParams as ViewGroup.MarginLayoutParams
        // The original paddings are captured once, before the listener. Each fit then starts from
        // the layout's values, not from paddings this listener has already changed.
        val padTopOrig = result.paddingTop.toFloat()
        val padBottomOrig = result.paddingBottom.toFloat()
        val density = resources.displayMetrics.density
        main.viewTreeObserver.addOnGlobalLayoutListener {
            val gapTop = -lp.topMargin
            val gapBottom = -lp.bottomMargin
            // The height passed excludes the currently borrowed margins. The two constants are
            // converted to pixels, so at density 2.75 they become 275 and 16.5.
            val fit = LandscapeResultFit.fit(
                (main.height - gapTop - gapBottom).toFloat(), padTopOrig, padBottomOrig,
                mainParent.paddingTop.toFloat(), mainParent.paddingBottom.toFloat(),
                100f * density, 6f * density
            )
            val targetTop = fit.borrowTop.toInt()
            val targetBottom = fit.borrowBottom.toInt()
            // As with the dock, margins are rewritten only when a target differs, which keeps the
            // listener from triggering endless relayouts.
            if (gapTop != targetTop || gapBottom != targetBottom) {
                lp.topMargin = -targetTop
                lp.bottomMargin = -targetBottom
                main.layoutParams = lp
            }
            val padTop = fit.padTop.toInt()
            val padBottom = fit.padBottom.toInt()
            // setPadding also requests layout, so it is called only when the rounded targets
            // differ from the current paddings.
            if (result.paddingTop != padTop || result.paddingBottom != padBottom) {
                result.setPadding(result.paddingLeft, padTop, result.paddingRight, padBottom)
            }
        }
    }

    /*
     * Drives a voice search home screen by showing one of the listening, processing or result panels,
     * and refreshFabTip reads which panel is visible to choose the status hint. An intent carrying the
     * start-listening extra begins a session after the microphone check; the extra is removed so a
     * re-delivered intent does not start it again. First-run guidance waits until the dock has been
     * laid out, then shows either a home style picker or the coach steps. Returning users get a
     * one-time snackbar that links to settings. When the dock tip row exists, a touch delegate on the
     * content card widens the dismiss button's hit area.
     */

    /**
     * Returns at once on layouts without home_dock_tip_row. Otherwise every global layout of
     * home_dock recomputes the dismiss button's touch area, as long as the button is visible and
     * has been measured.
     */
    private fun setupLandscapeDismissTouch() {
        val row = findViewById<View>(R.id.home_dock_tip_row) ?: return
        val card = contentCard
        // 44dp in pixels; for example, a density of 2.75 gives 121f.
        val factor = 44f * resources.displayMetrics.density
        // These arrays and lastBounds are allocated once and reused by every layout pass.
        val mainLoc = IntArray(2)
        val fabLoc = IntArray(2)
        val lastBounds = Rect()
        findViewById<View>(R.id.home_dock).viewTreeObserver.addOnGlobalLayoutListener {
            val dock = btnResultDismiss
            if (dock.visibility == View.VISIBLE && dock.width != 0) {
                card.getLocationInWindow(mainLoc)
                dock.getLocationInWindow(fabLoc)
                // Both positions are window coordinates, so subtracting the card's position gives
                // offsets local to the card, which is where its touch delegate bounds apply.
                val dockLeft = (fabLoc[0] - mainLoc[0]).toFloat()
                val dockTop = (fabLoc[1] - mainLoc[1]).toFloat()
                // fabLoc is reused for the voice fab only after the dock offsets have been read
                // from it.
                voiceFabLayout.getLocationInWindow(fabLoc)
                val fabTop = (fabLoc[1] - mainLoc[1]).toFloat()
                val vertical = LandscapeDockFit.touchSpan(
                    dockTop,
                    dockTop + dock.height * row.scaleY,
                    factor,
                    0f,
                    fabTop
                )
                val horizontal = LandscapeDockFit.touchSpan(
                    dockLeft,
                    dockLeft + dock.width * row.scaleX,
                    factor,
                    0f,
                    card.width.toFloat()
                )
                // Start edges are truncated and end edges are rounded up, so 120.2 becomes 121 and
                // the rect never shrinks at its far side.
                val bounds = Rect(
                    horizontal.first.toInt(),
                    vertical.first.toInt(),
                    ceil(horizontal.second).toInt(),
                    ceil(vertical.second).toInt()
                )
                // A new delegate is installed only when the bounds have changed or the card has
                // none, which avoids allocating one on every layout.
                if (bounds != lastBounds || card.touchDelegate == null) {
                    lastBounds.set(bounds)
                    // A fresh Rect is passed so the delegate never shares lastBounds, which later
                    // passes overwrite.
                    card.touchDelegate = VisibleOnlyTouchDelegate(Rect(bounds), dock)
                }
            }
        }
    }

    /**
     * True while the fab or dock still awaits layout. It is always false without the tip row, so
     * the coach mark never waits there.
     */
    private fun landscapeDockFitPending(): Boolean {
        if (findViewById<View>(R.id.home_dock_tip_row) == null) return false
        return voiceFabLayout.isLayoutRequested ||
            findViewById<View>(R.id.home_dock).isLayoutRequested
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // After setIntent, `intent` returns this one, and both maybeShowCoachMark and
        // maybeShowHomeStyleHint check it.
        setIntent(intent)
        handleVoiceEntryIntent(intent)
    }

    /**
     * The source is recorded before the extras are removed, so this same Intent object cannot
     * trigger listening twice. The start is posted to run after the current message.
     */
    private fun handleVoiceEntryIntent(intent: Intent?) {
        if (intent == null || !intent.getBooleanExtra("com.example.itemfinder.extra.START_LISTENING", false)) return
        voiceEntrySource.mark(intent.getStringExtra("com.example.itemfinder.extra.VOICE_SOURCE"))
        intent.removeExtra("com.example.itemfinder.extra.START_LISTENING")
        intent.removeExtra("com.example.itemfinder.extra.VOICE_SOURCE")
        window.decorView.post { startVoiceFromEntry() }
    }

    /**
     * Without microphone permission, a toast is shown and permission is requested, and nothing
     * else happens. If starting throws, the listening flag, sentence-end delivery and fab state
     * are rolled back and an error result is shown.
     */
    private fun startVoiceFromEntry() {
        clearHeardText()
        if (!permissionManager.hasMicrophonePermission()) {
            Toast.makeText(this, R.string.permission_required, Toast.LENGTH_SHORT).show()
            permissionManager.requestMicrophonePermission()
            return
        }
        if (rejectVoiceStartIfUnavailable()) return
        try {
            isListening = true
            voiceFabLayout.enterEntryListening()
            showListeningState()
            speechVoiceRecognitionManager.deliverOnSentenceEnd = true
            speechVoiceRecognitionManager.startListening()
        } catch (e: Exception) {
            Log.e(TAG, "常驻入口启动语音识别失败: ${e.message}")
            isListening = false
            speechVoiceRecognitionManager.deliverOnSentenceEnd = false
            voiceFabLayout.resetToIdle()
            showResultState()
            applyResultHeading(ResultHeading.ERROR)
            voiceResultText.text = getString(R.string.error_voice_start_failed)
        }
    }

    /**
     * Pre-draw returns true so drawing is never cancelled. The listener stays registered until
     * layout is no longer pending, then removes itself, so showCoachMark runs once.
     */
    private fun maybeShowCoachMark() {
        if (CoachMarkPrefs.hasSeen(this)) return
        // 由入口意图启动时不弹引导
        if (intent?.getBooleanExtra("com.example.itemfinder.extra.START_LISTENING", false) == true) return
        // 等横屏底栏布局完成后再显示引导
        coachOverlay.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    if (landscapeDockFitPending()) return true
                    coachOverlay.viewTreeObserver.removeOnPreDrawListener(this)
                    showCoachMark()
                    return true
                }
            }
        )
    }

    /**
     * 临时把状态提示换成 [text]，[durationMs] 后自动换回当前态的文案。
     */
    private fun showFabTipTemporarily(text: String, durationMs: Long) {
        // The pending restore is dropped first so repeated calls restart the timer; with 3000ms,
        // calls one second apart revert three seconds after the second call.
        fabTipHandler.removeCallbacks(restoreFabTipRunnable)
        fabTip.text = text
        fabTip.visibility = View.VISIBLE
        fabTipHandler.postDelayed(restoreFabTipRunnable, durationMs)
    }

    /**
     * This guard covers calls made before fabTip is bound. Priority runs processing, then result,
     * then listening, then idle; the result state leaves the tip blank but visible.
     */
    private fun refreshFabTip() {
        if (!::fabTip.isInitialized) return
        val tipRes = when {
            processingContainer.visibility == View.VISIBLE -> R.string.fab_tip_processing
            resultContainer.visibility == View.VISIBLE -> {
                fabTip.text = ""
                fabTip.visibility = View.VISIBLE
                return
            }
            listeningContainer.visibility == View.VISIBLE -> listeningTipRes()
            else -> R.string.fab_tip_idle
        }
        fabTip.setText(tipRes)
        fabTip.visibility = View.VISIBLE
    }

    /**
     * HomeStyleIntro decides, from whether a style was already picked, between the picker and the
     * coach steps.
     */
    private fun showCoachMark() {
        if (HomeStyleIntro.shouldPick(CoachMarkPrefs.hasPickedStyle(this))) {
            showHomeStylePicker()
        } else {
            showCoachSteps()
        }
    }

    /**
     * The tip is made INVISIBLE while the dialog is open. Choosing a style marks it picked and
     * recreates the activity if HomeStylePrefs.set returns true; skipping marks the guide skipped
     * and restores the tip.
     */
    private fun showHomeStylePicker() {
        fabTip.visibility = View.INVISIBLE
        stylePickerDialog = HomeStylePicker.show(
            this,
            homeStyle,
            1,
            5,
            { style ->
                stylePickerDialog = null
                CoachMarkPrefs.markStylePicked(this)
                if (HomeStylePrefs.set(this, style)) {
                    recreate()                 // 立即按新风格重建
                } else {
                    showCoachSteps()           // 未切换，回退原引导
                }
            },
            {
                stylePickerDialog = null
                CoachMarkPrefs.markSkipped(this)
                Log.d(TAG, "用户跳过了新手引导（选风格）")
                refreshFabTip()
            }
        )
    }

    /**
     * 老用户（已看过引导，但从未显式选过风格）：
     * 弹一次"风格已升级，去设置"提示（Snackbar + Action）。
     */
    private fun maybeShowHomeStyleHint() {
        // The four preference flags are handed to HomeStyleIntro, which decides whether the hint
        // applies.
        if (recreatedFromSavedState) return
        // 从常驻入口启动时跳过升级提示
        if (intent?.getBooleanExtra("com.example.itemfinder.extra.START_LISTENING", false) == true) return
        if (!HomeStyleIntro.shouldShowUpgradeHint(
                CoachMarkPrefs.hasSeen(this),
                CoachMarkPrefs.hasShownStyleHint(this),
                CoachMarkPrefs.hasPickedStyle(this),
                HomeStylePrefs.hasChosen(this)
            )
        ) return

        // post 到布局后再弹
        voiceFabLayout.post {
            // The posted block may run after the activity has finished, so the block bails out in
            // that case.
            if (isFinishing || isDestroyed) return@post
            // Marked before showing, so the hint appears at most once even if the snackbar is
            // never seen to the end.
            CoachMarkPrefs.markStyleHintShown(this)
            // The snackbar shows for 6000 ms above the undo anchor. Its action opens
            // SettingsActivity, and it is styled only if homeRenderer has been initialised.
            Snackbar.make(
                findViewById<View>(android.R.id.content),
                R.string.home_style_upgrade_hint,
                HOME_STYLE_HINT_MS
            ).setAnchorView(undoSnackbarAnchor()).setAction(R.string.home_style_upgrade_action) {
                startActivity(Intent(this, SettingsActivity::class.java))
            }.also { snackbar ->
                if (::homeRenderer.isInitialized) homeRenderer.styleUndoBar(snackbar)
            }.show()
        }
    }

    /*
     * Drives the home screen: it switches among idle, listening, processing and result panels, runs
     * the first-run coach-mark walkthrough, and decides how long a result stays before the screen
     * returns to idle. Each show*State method makes one container visible, hides the other three, sets
     * the fab tip and reports the phase to the renderer once it exists. One main-looper handler and
     * one runnable carry every auto-reset. scheduleAutoReset, holdQueryResult and
     * holdConversationResult replace or cancel that reset, and releaseQueryResultHold clears all hold
     * flags whenever a new state begins. Restored hold values are read once and then set back to null.
     */

    private fun showCoachSteps() {
        // 渲染器未就绪时退回以语音按钮为圆形焦点。
        val coachTarget = (if (::homeRenderer.isInitialized) homeRenderer.coachTarget() else null)
            ?: CoachTarget.round(btnVoice)
        val step0 = CoachMarkOverlay.Step(
            target = coachTarget.view,
            title = "按住说一句",
            body = getString(coachTarget.holdBodyRes),
            shape = coachTarget.shape,
            align = CoachMarkOverlay.Placement.ABOVE,
            insetY = coachTarget.insetY
        )
        val step1 = CoachMarkOverlay.Step(
            target = coachTarget.view,
            title = "点一下，连着说",
            body = "要一次记好几样？点一下开始，说完再点一下结束 —— 中间手可以放下。",
            shape = coachTarget.shape,
            align = CoachMarkOverlay.Placement.ABOVE,
            insetY = coachTarget.insetY
        )
        val step2 = CoachMarkOverlay.Step(
            target = btnItemList,
            title = "记下的都在这儿",
            body = "说过的物品会自动分成类，在这里能翻看、修改、删除。",
            shape = CoachMarkOverlay.Shape.CIRCLE,
            align = CoachMarkOverlay.Placement.BELOW
        )
        val step3 = CoachMarkOverlay.Step(
            target = btnHelp,
            title = "忘了就问一声",
            body = "想不起来放哪了，直接问。也可以问点别的。",
            shape = CoachMarkOverlay.Shape.CIRCLE,
            align = CoachMarkOverlay.Placement.BELOW,
            autoAdvance = false
        )
        // Only the last step has autoAdvance set to false, so the walkthrough stays on the help
        // button until the user acts.
        val steps = listOf(step0, step1, step2, step3)
        // 引导期间隐藏 fab_tip，结束或跳过后由 refreshFabTip() 恢复。
        fabTip.visibility = View.INVISIBLE
        coachOverlay.start(steps, object : CoachMarkOverlay.Listener {
            // Only the final step records anything: it marks the guide as seen and the style hint
            // as shown, then restores the hidden fab tip.
            override fun onStepFinished(index: Int, isLast: Boolean) {
                if (!isLast) return
                CoachMarkPrefs.markSeen(this@MainActivity)
                CoachMarkPrefs.markStyleHintShown(this@MainActivity)
                refreshFabTip()
            }
            // Skipping records a separate skipped flag instead of seen, and also restores the fab
            // tip.
            override fun onSkipped() {
                CoachMarkPrefs.markSkipped(this@MainActivity)
                Log.d(TAG, "用户跳过了新手引导")
                refreshFabTip()
            }
        }, 1, steps.size + 1)
    }

    // ── State Machine ──

    private fun showIdleState() {
        releaseQueryResultHold()
        idleContainer.visibility = View.VISIBLE
        listeningContainer.visibility = View.GONE
        processingContainer.visibility = View.GONE
        resultContainer.visibility = View.GONE
        if (::recordCard.isInitialized) recordCard.visibility = View.GONE
        recordCardStack?.visibility = View.GONE
        queryCardsOnScreen = false
        resultCard.reset()
        clearHeardText()
        fabTip.setText(R.string.fab_tip_idle)
        if (::voiceFabLayout.isInitialized) voiceFabLayout.startBreatheAnimation()
        notifyHomePhase(HomePhase.IDLE)
    }

    private fun showListeningState() {
        // Any pending reset is cancelled first, so a result's timer can't pull the screen back to
        // idle while the user speaks.
        cancelAutoReset()
        releaseQueryResultHold()
        updateVolumeWave(0f)
        idleContainer.visibility = View.GONE
        listeningContainer.visibility = View.VISIBLE
        processingContainer.visibility = View.GONE
        resultContainer.visibility = View.GONE
        // 清空上轮残留的识别文本。
        voiceInputText.text = ""

        if (!isListenMode) {
            // 非连续聆听模式下进入聆听时清空回显区。
            clearHeardText()
        }
        fabTip.setText(listeningTipRes())
        notifyHomePhase(HomePhase.LISTENING)
    }

    /**
     * Falls back to the IDLE button state when the fab layout isn't bound yet, so a tip can still
     * be chosen.
     */
    private fun listeningTipRes(): Int {
        val state = if (::voiceFabLayout.isInitialized) voiceFabLayout.state else VoiceFabLayout.State.IDLE
        return when (VoiceFabStatePolicy.listeningTip(isListenMode, state)) {
            VoiceFabStatePolicy.ListeningTip.TAP_TO_END -> R.string.fab_tip_listen_mode
            VoiceFabStatePolicy.ListeningTip.ENTRY_AUTO_END -> R.string.fab_tip_entry_listening
            VoiceFabStatePolicy.ListeningTip.RELEASE_TO_END -> R.string.fab_tip_listening
        }
    }

    private fun showProcessingState() {
        cancelAutoReset()
        releaseQueryResultHold()
        if (::voiceFabLayout.isInitialized) {
            voiceFabLayout.setProcessing(true)
            // Seeds the progress arc from the view model's last agent progress; that value may be
            // null when no progress has arrived yet.
            voiceFabLayout.setProcessingProgress(viewModel.agentProgress.value?.arcFraction)
        }
        idleContainer.visibility = View.GONE
        listeningContainer.visibility = View.GONE
        processingContainer.visibility = View.VISIBLE
        resultContainer.visibility = View.GONE
        fabTip.setText(R.string.fab_tip_processing)
        notifyHomePhase(HomePhase.PROCESSING)
    }

    /**
     * Releases any earlier hold and then posts the default reset. Callers that want a result to
     * stay longer must call holdQueryResult or holdConversationResult after this, because those
     * replace or cancel the reset posted here.
     */
    private fun showResultState() {
        updateVolumeWave(0f)
        showResultAction(null)
        idleContainer.visibility = View.GONE
        listeningContainer.visibility = View.GONE
        processingContainer.visibility = View.GONE
        resultContainer.visibility = View.VISIBLE
        // 每条结果从头读起。
        findViewById<ScrollView>(R.id.result_scroll)?.scrollTo(0, 0)
        fabTip.text = ""
        releaseQueryResultHold()

        // 非连续聆听模式下，结果显示后按钮回到空闲态
        if (!isListenMode) {
            voiceFabLayout.resetToIdle()
            voiceFabLayout.setIcon(R.drawable.ic_mic)
        }

        scheduleAutoReset()
        notifyHomePhase(HomePhase.RESULT)
    }

    /** 通知渲染器本次录音结果及新增（未合并）的物品数。 */
    private fun notifyRecordShown(state: MainViewModel.RecordUndoState) {
        if (!::homeRenderer.isInitialized) return
        // Counts each id once and skips ids that were merged into existing items. For example, ids
        // [a, b, b, c] with c merged gives a, b, c, minus c, which is 2.
        val added = state.ids.distinct().count { it !in state.merged }
        homeRenderer.onRecordShown(state.location, added, state)
    }

    /** 通知渲染器阶段切换。 */
    private fun notifyHomePhase(phase: HomePhase) {
        if (::homeRenderer.isInitialized) homeRenderer.onPhase(phase)
    }

    /**
     * Removing first keeps at most one reset pending, so each call restarts the full 10-second
     * countdown.
     */
    private fun scheduleAutoReset() {
        autoResetHandler.removeCallbacks(autoResetRunnable)
        autoResetHandler.postDelayed(autoResetRunnable, AUTO_RESET_DELAY_MS)
    }

    /**
     * 保持查询结果：按恢复的截止时间（若有）或策略延时安排自动复位，并显示收起按钮。
     */
    private fun holdQueryResult() {
        // Uses elapsedRealtime so deadlines ignore wall-clock changes.
        val now = SystemClock.elapsedRealtime()
        val restoredDeadline = restoredQueryResultDeadline
        restoredQueryResultDeadline = null
        autoResetHandler.removeCallbacks(autoResetRunnable)
        if (restoredDeadline == null) {
            autoResetHandler.postDelayed(autoResetRunnable, ResultAutoResetPolicy.delayMs(true))
            queryResultDeadline = now + ResultAutoResetPolicy.delayMs(true)
        } else {
            // If the restored deadline is 5000 and now is 3000, the reset is posted 2000 ms out.
            // If the deadline has already passed, the value clamps to 0 and the reset fires on the
            // next loop.
            val remaining = (restoredDeadline - now).coerceAtLeast(0)
            autoResetHandler.postDelayed(autoResetRunnable, remaining)
            // Keeps the original absolute deadline rather than now plus remaining, so the card's
            // total lifetime doesn't grow.
            queryResultDeadline = restoredDeadline
        }
        queryResultHeld = true
        btnResultDismiss.visibility = View.VISIBLE
        updateQueryResultHoldPause()
    }

    /**
     * Posts no new reset, so a held conversation result stays until it is dismissed or another
     * state begins.
     */
    private fun holdConversationResult() {
        val restored = restoredConversationResultHeld
        restoredConversationResultHeld = null
        // A restored false means the previous instance had no conversation hold, so the default
        // reset from showResultState is left in place; null or true holds.
        if (restored == false) return
        cancelAutoReset()
        conversationResultHeld = true
        conversationResultShownAt = SystemClock.elapsedRealtime()
        btnResultDismiss.visibility = View.VISIBLE
    }

    /** 解除查询/对话结果的停留；需要时取消查询卡回放并作废挂起的忙库结果。 */
    private fun releaseQueryResultHold() {
        // The conversation hold is always dropped; query-card replay handling depends on the
        // policy decision below.
        conversationResultHeld = false
        val keepQueryCard = ResultAutoResetPolicy.keepQueryCardOnNewRound(
            queryResultHoldPaused,
            queryCardReplayPending
        )
        // When the policy keeps the query card for a new round, the pending replay is cancelled
        // and every busy result parked during the pause is drained and discarded. The count is
        // logged only if something was dropped.
        if (keepQueryCard) {
            cancelQueryCardReplay()
            val discarded = LateResultPolicy.discardAll(queryCardBusyResults.drain())
            if (discarded > 0) {
                Log.d(
                    TAG,
                    "作废 $discarded 条查询卡暂停期挂起的结果：停留被其他路径收起"
                )
            }
        }
        queryResultHeld = false
        // Resets the deadline to 0, matching the no-hold meaning, and clears the pause flag so the
        // next hold starts unpaused.
        queryResultDeadline = 0
        queryResultHoldPaused = false
        // The guard lets this run even when the dismiss button hasn't been bound.
        if (::btnResultDismiss.isInitialized) btnResultDismiss.visibility = View.GONE
    }

    /*
     * Decides when a recognition result is drawn, held or dropped, and when the result view times back
     * to listening or idle. Every render goes through renderOrDefer, which either draws it at once or
     * parks it in one of two DeferredResults queues: one for results that arrive while a query-card
     * sheet or write is busy, one for late results during a listening round. A single main-looper
     * Handler carries both the auto-reset countdown and the delayed replay of the query-card queue.
     * updateQueryResultHoldPause stops the countdown while a sheet is open or queryCardWriting is
     * true. It restarts the countdown afterwards, which also schedules that replay.
     */

    // 查询卡面板（确认面板 / 定位选择）开着时不刷新结果、不复位，新结果暂缓，关掉面板后一次性放出。
    private fun isQueryCardSheet(f: Fragment): Boolean =
        f.tag == "ItemEditSheet" || f.tag == "LocationPicker"

    /**
     * A sheet already being removed counts as closed, so a dismiss in progress ends the pause.
     */
    private fun isQueryCardSheetOpen(): Boolean =
        supportFragmentManager.fragments.any { isQueryCardSheet(it) && !it.isRemoving }

    /**
     * 查询卡面板开着或写操作进行中时，停倒计时；恢复后重新开始倒计时，并安排补放挂起的结果。
     * 只停倒计时，不清结果。
     */
    private fun updateQueryResultHoldPause() {
        // Skipped during rotation or finishing, so teardown neither stops nor restarts timers.
        if (isChangingConfigurations || isFinishing) return
        // The isInitialized check keeps an early call from throwing on viewModel; a null write
        // flag counts as not writing.
        if (ResultAutoResetPolicy.pauseQueryResultHold(
                queryResultHeld,
                isQueryCardSheetOpen(),
                ::viewModel.isInitialized && viewModel.queryCardWriting.value == true
            )
        ) {
            cancelAutoReset()
            queryResultHoldPaused = true
            // A waiting replay is dropped as well; it is scheduled again only when the pause ends.
            cancelQueryCardReplay()
        } else if (queryResultHoldPaused) {
            queryResultHoldPaused = false
            // 查询卡关完：重新开始倒计时；有挂起的新结果则安排补放。
            val delay = ResultAutoResetPolicy.delayAfterQueryCardBusy()
            // Removing first leaves exactly one countdown queued, even if an earlier one was still
            // posted.
            autoResetHandler.removeCallbacks(autoResetRunnable)
            autoResetHandler.postDelayed(autoResetRunnable, delay)
            // The deadline mirrors the posted delay: elapsedRealtime 10000 plus a delay of 5000
            // gives 15000.
            queryResultDeadline = SystemClock.elapsedRealtime() + delay
            if (!queryCardBusyResults.isEmpty()) scheduleQueryCardReplay()
        }
    }

    private fun scheduleQueryCardReplay() {
        queryCardReplayPending = true
        autoResetHandler.removeCallbacks(queryCardReplayRunnable)
        // Calling again restarts the 3 s wait instead of queueing a second replay.
        autoResetHandler.postDelayed(queryCardReplayRunnable, ResultAutoResetPolicy.REPLAY_AFTER_QUERY_CARD_BUSY_MS)
    }

    private fun replayQueryCardBusyResults(): Boolean {
        // Clearing the runnable and flag first means an early call from dismissResultNow leaves no
        // second replay behind; drain empties the queue before the renders run.
        cancelQueryCardReplay()
        return LateResultPolicy.replayAll(queryCardBusyResults.drain().map { it.render })
    }

    private fun cancelQueryCardReplay() {
        autoResetHandler.removeCallbacks(queryCardReplayRunnable)
        queryCardReplayPending = false
    }

    private fun dismissResultNow() {
        // When a replay was waiting and replayAll returns true, the replayed result stands in for
        // the dismissal; otherwise the view resets at once.
        if (queryCardReplayPending && replayQueryCardBusyResults()) return
        cancelAutoReset()
        onAutoReset()
    }

    /** 倒计时到期：按模式回到聆听或待机状态（正在改识别文字时不复位）。 */
    private fun onAutoReset() {
        // Returning leaves no countdown posted, so the result stays until something else resets
        // it.
        if (isEditingHeardText()) {
            Log.d(TAG, "改识别文字中，到点不复位")
            return
        }
        val target = ResultAutoResetPolicy.targetAfterTimeout(isListenMode)
        when (target) {
            ResultAutoResetPolicy.Target.LISTENING -> showListeningState()
            ResultAutoResetPolicy.Target.IDLE -> showIdleState()
        }
    }

    private fun cancelAutoReset() {
        autoResetHandler.removeCallbacks(autoResetRunnable)
    }

    /**
     * 渲染一条结果，或按策略先挂起：
     * - 查询卡面板开着 / 写在途 / 等补放，或正在重建查询卡 → 挂到查询卡补放队列；
     * - 聆听中到达上一句结果 → 挂到本轮结束；
     * - 否则直接渲染。
     *
     * [onDiscard]：挂起的这条结果被作废时的清理。
     */
    private fun renderOrDefer(onDiscard: (() -> Unit)? = null, render: () -> Boolean) {
        // Query-card deferral is checked before the listening-round deferral, so each result goes
        // to at most one queue or is drawn now.
        if (ResultAutoResetPolicy.keepQueryCardOnNewRound(queryResultHoldPaused, queryCardReplayPending)) {
            Log.d(TAG, "查询卡面板开着 / 写在途 / 等补放时到达新结果，挂起到补放")
            queryCardBusyResults.add(DeferredRender(render, onDiscard))
        } else if (restoringHeldQueryCard) {
            Log.d(TAG, "重建回放查询卡之前到达新结果，挂起到暂停结束")
            queryCardBusyResults.add(DeferredRender(render, onDiscard))
        } else if (LateResultPolicy.shouldDefer(isListening, isListenMode, listeningContainer.visibility == View.VISIBLE)) {
            Log.d(TAG, "聆听中到达上一句结果，挂起到本轮结束")
            deferredResults.add(DeferredRender(render, onDiscard))
        } else {
            // The Boolean returned by render is ignored on the direct path.
            render()
        }
    }

    /** 放出本轮挂起的结果。 */
    private fun replayDeferredResults(): Boolean = LateResultPolicy.replayAll(deferredResults.drain().map { it.render })

    /**
     * 本轮没有结果送达时，按聆听界面是否还在决定：
     * - 还在 → 放出挂起的结果，按策略决定是否回待机；
     * - 已被其他路径收起 → 作废挂起的结果。
     */
    private fun onRoundEndedWithoutDelivery() {
        when (LateResultPolicy.onRoundEndedEmpty(listeningContainer.visibility == View.VISIBLE)) {
            LateResultPolicy.RoundEnd.REPLAY -> {
                // The replay runs first, and the container's visibility is read after it, so both
                // the replay outcome and the state it leaves decide the idle switch.
                if (LateResultPolicy.shouldShowIdleAfterReplay(replayDeferredResults(), listeningContainer.visibility == View.VISIBLE)) {
                    showIdleState()
                }
            }
            LateResultPolicy.RoundEnd.DISCARD -> discardDeferredResults("聆听界面已被其他路径收起")
        }
    }

    /** 作废所有挂起的上一句结果，并记录原因。 */
    private fun discardDeferredResults(reason: String) {
        // The count is logged only when above zero, so an empty queue logs nothing.
        val n = LateResultPolicy.discardAll(deferredResults.drain())
        if (n > 0) Log.d(TAG, "作废 $n 条挂起的上一句结果：$reason")
    }

    /** 按基础高度生成声纹条。 */
    private fun setupVolumeWave() {
        if (!::volumeWave.isInitialized) return
        volumeWave.removeAllViews()
        val d = resources.displayMetrics.density
        val bars = mutableListOf<View>()
        for (h in volumeWaveBaseHeights) {
            val bar = View(this)
            // Each bar is 3 dp wide (at least 1 px) and its base height tall; at density 2.0 a
            // base of 10 gives 6 px by 20 px.
            val lp = LinearLayout.LayoutParams((3 * d).toInt().coerceAtLeast(1), (h * d).toInt()).apply {
                marginStart = (3 * d).toInt()
            }
            bar.layoutParams = lp
            bar.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 2f * d
                setColor(ContextCompat.getColor(bar.context, R.color.recording_active))
                alpha = 191 // 约 75% 不透明
            }
            volumeWave.addView(bar)
            bars.add(bar)
        }
        // Assigned only after every bar is added, so bars and base heights keep matching indexes.
        volumeWaveBars = bars
    }

    /** 声纹条（可见时）高度随音量整体缩放。 */
    private fun updateVolumeWave(amplitude: Float) {
        // Clamped once so the renderer and the bars see the same 0..1 value.
        val a = amplitude.coerceIn(0f, 1f)
        if (::homeRenderer.isInitialized) homeRenderer.onVolume(a)
        if (volumeWaveBars.isEmpty() || volumeWave.visibility != View.VISIBLE) return
        // Amplitude 0 gives 0.6, 0.5 gives 1.05 and 1 gives 1.5.
        val scale = 0.6f + a * 0.9f // 0.6~1.5
        runOnUiThread {
            volumeWaveBars.forEachIndexed { i, bar ->
                val base = volumeWaveBaseHeights[i]
                val lp = bar.layoutParams as LinearLayout.LayoutParams
                // Base 10 at density 2.0 and scale 1.05 gives 21 px; layoutParams is reassigned
                // only on change, which avoids a layout request per volume update.
                val newH = (base * resources.displayMetrics.density * scale).toInt()
                if (lp.height != newH) {
                    lp.height = newH
                    bar.layoutParams = lp
                }
            }
        }
    }

    /*
     * Connects the voice floating button to the speech recognizer on the main screen. setupVoiceButton
     * builds a single listener. Its result, partial and error callbacks move to the UI thread with
     * runOnUiThread. They drop anything that arrives while neither isListening nor isListenMode is
     * set, then branch on continuous listen mode. Press start and release run one hold-to-talk round
     * with whole-sentence delivery. Entering listen mode switches the recognizer to sentence-end
     * delivery, and exiting stops it and returns to idle. The held, paused and pending flags and the
     * shown-at timestamp are shared state that ResultAutoResetPolicy reads to decide whether a result
     * card stays on screen or gives way to the listening view.
     */

    private fun setupVoiceButton() {
        // One listener serves both hold-to-talk and continuous mode, so every callback re-reads
        // isListening and isListenMode after switching to the UI thread rather than capturing them
        // when the listener is built.
        val listener = speechVoiceRecognitionManager.createDefaultListener(
            onResults = { results ->
                if (results.isNotEmpty()) {
                    // Only the first candidate is used; an empty list leaves the UI untouched.
                    val recognizedText = results[0]
                    Log.d(TAG, "收到最终识别结果: $recognizedText")

                    runOnUiThread {
                        // 检查是否还在监听状态，如果已经停止则丢弃结果
                        if (!isListening && !isListenMode) {
                            Log.w(TAG, "丢弃识别结果，当前不在监听状态")
                            return@runOnUiThread
                        }

                        // 持续监听模式：结果交给 ViewModel
                        if (isListenMode) {
                            val nowElapsed = SystemClock.elapsedRealtime()
                            // Inside the grace window after a conversation answer appears, the
                            // whole sentence is dropped rather than sent to the ViewModel; the
                            // restart timer below is still posted either way.
                            if (ResultAutoResetPolicy.dropFinalResultInConversationGrace(
                                    conversationResultHeld = conversationResultHeld,
                                    isListenMode = isListenMode,
                                    shownAt = conversationResultShownAt,
                                    now = nowElapsed
                                )
                            ) {
                                Log.d(TAG, "对话回答上屏 3 秒内，丢弃整句识别结果: $recognizedText")
                            } else {
                                // When the policy keeps the query card, only the heard text is
                                // cleared; otherwise the recognized sentence replaces the card.
                                // Both cases send the text with supersedesPrevious = false.
                                if (!ResultAutoResetPolicy.keepQueryCardOnNewRound(
                                        queryResultHoldPaused = queryResultHoldPaused,
                                        replayPending = queryCardReplayPending
                                    )
                                ) {
                                    showResultState()
                                    applyResultHeading(ResultHeading.DONE)
                                    voiceResultText.text = recognizedText
                                    showHeardText(recognizedText)
                                } else {
                                    clearHeardText()
                                }
                                viewModel.processVoiceInput(
                                    recognizedText,
                                    voiceEntrySource.consumeFromList(),
                                    supersedesPrevious = false
                                )
                            }
                            // 持续监听模式下：不停止识别，等撤回窗口结束后再处理
                            btnVoice.postDelayed({
                                // The posted block re-checks isListenMode because the user may
                                // have left the mode meanwhile. For example, a result at t=0 runs
                                // this at t=3000 ms, and if listen mode was exited at t=1000
                                // nothing happens.
                                if (isListenMode) {
                                    // 撤回窗口结束时按策略决定是否切回听写界面
                                    val shouldShowListening = ResultAutoResetPolicy.switchToListeningAtUndoWindowEnd(
                                        queryResultHeld = queryResultHeld || conversationResultHeld,
                                        listeningUiVisible = listeningContainer.visibility == View.VISIBLE
                                    )
                                    if (shouldShowListening) showListeningState()
                                    // 识别流仍在运行时不再重复启动
                                    if (!speechVoiceRecognitionManager.isSessionActive()) {
                                        speechVoiceRecognitionManager.startListening()
                                    } else {
                                        Log.d(TAG, "撤回窗口结束：识别流仍在运行，不重启")
                                    }
                                }
                            }, RECORD_UNDO_WINDOW_MS)

                            return@runOnUiThread
                        }

                        // Hold-to-talk path: earlier deferred results are discarded before the new
                        // sentence is drawn and handed to the ViewModel.
                        discardDeferredResults("本轮已交付新的一句")
                        // 显示"已完成"提示
                        showResultState()
                        applyResultHeading(ResultHeading.DONE)
                        voiceResultText.text = recognizedText
                        showHeardText(recognizedText)

                        // 传递给 ViewModel 解析
                        viewModel.processVoiceInput(
                            recognizedText,
                            voiceEntrySource.consumeFromList()
                        )

                        // 恢复按钮状态
                        updateVoiceButtonState(false)

                        // isListenMode is always false here because the listen-mode branch
                        // returned above, so stopping depends on deliverOnSentenceEnd and an
                        // active session. The flag is then reset to whole-sentence delivery.
                        if (VoiceSessionPolicy.shouldStopAfterDelivery(
                                isListenMode = isListenMode,
                                deliverOnSentenceEnd = speechVoiceRecognitionManager.deliverOnSentenceEnd,
                                isSessionActive = speechVoiceRecognitionManager.isSessionActive()
                            )
                        ) {
                            Log.d(TAG, "常驻入口：句末已交付，结束识别流")
                            speechVoiceRecognitionManager.stopListening()
                            speechVoiceRecognitionManager.deliverOnSentenceEnd = false
                        }
                    }
                }
            },
            onPartialResults = { partialResults ->
                if (partialResults.isNotEmpty()) {
                    // Only the first partial candidate is shown; an empty list is ignored.
                    val partialText = partialResults[0]
                    Log.d(TAG, "收到部分识别结果: $partialText")

                    runOnUiThread {
                        // 检查是否还在监听状态，如果已经停止则丢弃结果
                        if (!isListening && !isListenMode) {
                            Log.w(TAG, "丢弃部分识别结果，当前不在监听状态")
                            return@runOnUiThread
                        }

                        // A blank partial still overwrites voiceInputText below but never triggers
                        // a view reset.
                        if (partialText.isNotBlank()) {
                            if (!ResultAutoResetPolicy.keepQueryCardOnNewRound(
                                    queryResultHoldPaused = queryResultHoldPaused,
                                    replayPending = queryCardReplayPending
                                )
                            ) {
                            // New speech resets to the listening view if a query result is held,
                            // or if a conversation result is held and its grace period has passed.
                            // The time check runs only when the conversation
                            // switchToListeningOnSpeech call returns true, because &&
                            // short-circuits.
                            val resetByNewSpeech =
                                ResultAutoResetPolicy.switchToListeningOnSpeech(queryResultHeld, isListenMode) ||
                                (ResultAutoResetPolicy.switchToListeningOnSpeech(conversationResultHeld, isListenMode) &&
                                    ResultAutoResetPolicy.conversationSpeechGraceElapsed(
                                        conversationResultShownAt,
                                        SystemClock.elapsedRealtime()
                                    ))
                            if (resetByNewSpeech) {
                                    showListeningState()
                                }
                            }
                        }
                        // 显示部分结果
                        voiceInputText.text = partialText
                    }
                }
            },
            onError = { error ->
                val errorMsg = speechVoiceRecognitionManager.getErrorMessage(error)
                Log.e(TAG, "语音识别错误: 代码=$error, 信息=$errorMsg")

                runOnUiThread {
                    // 检查是否还在监听状态，如果已经停止则忽略错误
                    if (!isListening && !isListenMode) {
                        Log.w(TAG, "忽略错误回调，当前不在监听状态")
                        return@runOnUiThread
                    }

                    // In listen mode the error is not shown; restartListenMode runs 500 ms later
                    // from a post on btnVoice.
                    if (isListenMode) {
                        // 持续监听模式：延迟 500ms 后再处理
                        btnVoice.postDelayed({
                            restartListenMode()
                        }, 500)
                    } else {
                        // A failed hold round discards deferred results, resets the button and
                        // shows the not-understood text with ResultHeading.NONE.
                        discardDeferredResults("本轮识别出错")

                        // 停止监听
                        updateVoiceButtonState(false)

                        // 显示错误提示
                        showResultState()
                        applyResultHeading(ResultHeading.NONE)
                        voiceResultText.text = getString(R.string.error_not_understood)
                    }
                }
            },
            onReadyForSpeech = { onListeningStarted() },
            onEndOfSpeech = { onListeningEnded() },
            onVolume = { level -> onVolumeChanged(level) }
        )
        
        // The listener is registered before the press callbacks are attached, so no press can call
        // startListening before it is in place.
        speechVoiceRecognitionManager.setRecognitionListener(listener)
        
        // 设置按压交互回调
        voiceFabLayout.callback = object : VoiceFabLayout.Callback {
            // Each press clears the entry source and the heard text before the permission check,
            // so a denied press also starts from a clean display.
            override fun onPressStart() {
                voiceEntrySource.clear()
                clearHeardText()
                // 检查麦克风权限
                if (permissionManager.hasMicrophonePermission()) {
                    // When rejectVoiceStartIfUnavailable returns true, the press ends here without
                    // setting isListening or changing the view.
                    if (rejectVoiceStartIfUnavailable()) return

                    try {
                        // If anything here throws, isListening is reset and the button returns to
                        // idle, so the screen does not stay in the listening state without a
                        // session.
                        VoiceTiming.start()
                        isListening = true
                        showListeningState()
                        // 单次按住：整句交付
                        speechVoiceRecognitionManager.deliverOnSentenceEnd = false
                        speechVoiceRecognitionManager.startListening()
                    } catch (e: Exception) {
                        isListening = false
                        Log.e(TAG, "启动语音识别失败: ${e.message}")
                        // 恢复默认状态
                        voiceFabLayout.resetToIdle()
                        showResultState()
                        applyResultHeading(ResultHeading.ERROR)
                        voiceResultText.text = getString(R.string.error_voice_start_failed)
                    }
                } else {
                    // 权限不足时恢复默认状态
                    voiceFabLayout.resetToIdle()
                    // Without microphone permission, isListening is never set. The card explains
                    // the need, the permission request is made and a short toast is shown.
                    showResultState()
                    applyResultHeading(ResultHeading.NONE)
                    voiceResultText.text = getString(R.string.permission_mic_needed)
                    permissionManager.requestMicrophonePermission()
                    Toast.makeText(this@MainActivity, R.string.permission_required, Toast.LENGTH_SHORT).show()
                }
            }
            
            override fun onCoachHint() {
                // The coach hint stays up 2500 ms, longer than the 1500 ms busy tip below.
                showFabTipTemporarily(getString(R.string.voice_coach_hint), 2500L)
            }

            override fun onPressWhileProcessing() {
                showFabTipTemporarily(getString(R.string.fab_tip_busy), 1500L)
            }

            override fun onPressRelease() {
                // Release only stops recording; the final sentence still arrives through onResult.
                // If stopping throws, updateVoiceButtonState(false) is called directly so the
                // button does not stay pressed.
                try {
                    // 单次按住：松手即停录
                    speechVoiceRecognitionManager.stopListening()
                } catch (e: Exception) {
                    Log.e(TAG, "停止语音识别失败: ${e.message}")
                    updateVoiceButtonState(false)
                }
            }
            
            override fun onEnterListenMode() {
                // The flag is set first so callbacks arriving afterwards take the continuous
                // branch; deferred results are replayed last, after the listening view is shown.
                isListenMode = true
                // 持续监听：句末即交付
                speechVoiceRecognitionManager.deliverOnSentenceEnd = true
                Log.d(TAG, "进入连续聆听模式（交付模式=句末交付）")
                showListeningState()
                replayDeferredResults()
            }
            
            override fun onExitListenMode() {
                // Both mode flags are cleared before stopping, so later callbacks no longer take
                // the listen-mode branch or see sentence-end delivery. A failed stop is only
                // logged, and the UI still returns to idle.
                isListenMode = false
                speechVoiceRecognitionManager.deliverOnSentenceEnd = false
                Log.d(TAG, "退出聆听模式（交付模式=整句交付）")
                // 停止监听
                try {
                    speechVoiceRecognitionManager.stopListening()
                } catch (e: Exception) {
                    Log.e(TAG, "停止语音识别失败: ${e.message}")
                }
                
                // 更新按钮状态（恢复为默认状态）
                updateVoiceButtonState(false)
                // 回到空闲状态
                showIdleState()
            }
        }
    }

    /*
     * Runs the main screen, which turns speech recognition callbacks and MainViewModel LiveData into
     * UI updates on the voice button, progress view and result card. Continuous listen mode is kept in
     * isListenMode, which restartListenMode and onListeningEnded both read, so that recognition
     * restarts after each round until that flag is cleared. While a query card is being held, a new
     * processing round does not clear it at once: the reset is queued in queryCardBusyResults.
     * observeViewModel needs viewModel and agentProgressView assigned before it is called, because it
     * uses them without checks.
     */

    // 聆听模式下重新开始识别；启动失败则退出聆听模式并提示
    private fun restartListenMode() {
        // Does nothing outside listen mode. If the restart throws, the flag is cleared so that
        // onListeningEnded will not try to restart again, and the button goes back to idle.
        if (isListenMode) {
            try {
                speechVoiceRecognitionManager.startListening()
            } catch (e: Exception) {
                Log.e(TAG, "聆听模式重启失败: ${e.message}")
                isListenMode = false
                voiceFabLayout.resetToIdle()
                showError(getString(R.string.error_voice_start_failed))
            }
        }
    }

    // 识别开始
    private fun onListeningStarted() {
        // The button update is posted to the UI thread so it runs there whichever thread delivers
        // this callback.
        runOnUiThread { updateVoiceButtonState(true) }
    }

    // 音量变化
    private fun onVolumeChanged(level: Float) {
        updateVolumeWave(level)
    }

    // 识别结束：非聆听模式回到待机；聆听模式下延迟检查，识别流已结束则自动恢复聆听
    private fun onListeningEnded() {
        // In normal mode a finished round returns the button to idle and runs the handling for a
        // round that ended with no delivered result.
        if (!isListenMode) {
            runOnUiThread {
                updateVoiceButtonState(false)
                onRoundEndedWithoutDelivery()
            }
        } else {
            // After 500 ms isListenMode is checked again, because the user may have left listen
            // mode during the wait. Recognition restarts only if no session is active, so a
            // session that is still running is never started twice.
            btnVoice.postDelayed({
                if (isListenMode) {
                    if (!speechVoiceRecognitionManager.isSessionActive()) {
                        Log.d(TAG, "连续聆听：识别流已结束，自动恢复聆听")
                        speechVoiceRecognitionManager.startListening()
                    }
                }
            }, 500L)
        }
    }

    private fun checkMicrophonePermission() {
        try {
            // 检查voiceResultText是否已初始化
            if (!::voiceResultText.isInitialized) {
                Log.e(TAG, "voiceResultText尚未初始化")
                return
            }

            if (permissionManager.hasMicrophonePermission()) {
                Log.d(TAG, "麦克风权限已授予，无需请求")
            } else {
                // 引导页刚请求过麦克风权限则不再追问
                if (intent?.getBooleanExtra("onboarding_mic_already_asked", false) == true) {
                    Log.d(TAG, "引导页刚请求过麦克风权限，启动时不再追问")
                } else {
                    // 请求麦克风权限
                    permissionManager.requestMicrophonePermission()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "检查麦克风权限时发生异常: ${e.message}")
        }
    }

    private fun observeViewModel() {

        // 取消 Agent 运行成功后回到待机
        agentProgressView.onCancel = {
            // Returns to the idle state only when cancelAgentRun reports true.
            if (viewModel.cancelAgentRun()) showIdleState()
        }
        // Agent 运行进度：驱动进度视图、处理中文案和按钮进度弧
        viewModel.agentProgress.observe(this) { progress ->
            agentProgressView.render(progress)
            // A null progress or headline falls back to the default processing label. A null
            // arcFraction is passed to the button unchanged.
            findViewById<TextView>(R.id.processing_label).text =
                progress?.headline ?: getString(R.string.processing_label)
            // This observer can fire before voiceFabLayout is assigned, so it is touched only once
            // initialized. The same guard appears in the processing observer below.
            if (::voiceFabLayout.isInitialized) voiceFabLayout.setProcessingProgress(progress?.arcFraction)
        }

        // 处理中状态：恢复保留的查询卡时只切按钮；需保留查询卡时把重置延后；否则正常进入处理态
        viewModel.isProcessing.observe(this) { processing ->
            when {
                // Branch order matters. While a held card is being restored, processing=true only
                // switches the button, so the restore cannot queue or apply a reset.
                processing && restoringHeldQueryCard -> {
                    if (::voiceFabLayout.isInitialized) voiceFabLayout.setProcessing(true)
                }
                // When the policy keeps the card, the reset is wrapped in a DeferredRender and
                // queued rather than run. For example, with the hold paused, a new round leaves
                // the card on screen until the queue runs.
                ResultAutoResetPolicy.keepQueryCardOnNewRound(queryResultHoldPaused, queryCardReplayPending) && processing -> {
                    queryCardBusyResults.add(DeferredRender({ resultCard.reset(); false }))
                    if (::voiceFabLayout.isInitialized) voiceFabLayout.setProcessing(true)
                }
                processing -> {
                    // The card state is reset before the processing view is shown.
                    resultCard.reset()
                    showProcessingState()
                }
                else -> {
                    // When processing ends, only the button leaves its processing state, and the
                    // card is left as it is.
                    if (::voiceFabLayout.isInitialized) voiceFabLayout.setProcessing(false)
                }
            }
        }

        // 语音查询物品结果
        viewModel.queriedItems.observe(this) { event ->
            val items = event.contentIfNotHandled
            // A consumed event, a null list or an empty list renders nothing.
            if (items != null && items.isNotEmpty()) {
                // The block marks the card as shown and then draws the items. It goes through
                // renderOrDefer and is not run directly.
                renderOrDefer { resultCard.onCardShown(); showQueryCards(items); false }
            }
        }
        // The observers below each pass the activity and their value to a companion handler.
        viewModel.queriedItemId.observe(this) { event -> onOpenItemList(this, event) }
        viewModel.recordUndoSettled.observe(this) { event -> onItemsChangedEvent(this, event) }
        viewModel.recordUndone.observe(this) { event -> onToastEvent(this, event) }
        viewModel.processedResult.observe(this) { result -> onProcessedResult(this, result) }

        // 错误提示
        viewModel.errorMessage.observe(this) { error -> onErrorText(this, error) }

        viewModel.recordUndo.observe(this) { event -> onRecordUndoEvent(this, event) }
        viewModel.queryCardEditFailed.observe(this) { event -> onLocationSaveFailed(this, event) }
        viewModel.queryCardItemEditFailed.observe(this) { event -> onEditSaveFailed(this, event) }
        viewModel.queryCardWriting.observe(this) { writing -> onQueryHoldPauseChanged(this, writing) }
        viewModel.queryCardImageNotSaved.observe(this) { event -> onImageSaveFailed(this, event) }
        viewModel.queryCardEditRestored.observe(this) { event -> onQueryCardEditRestored(this, event) }
        viewModel.showUndoSnackbar.observe(this) { event -> onDeleteUndo(this, event) }

        // 智能体二次确认
        viewModel.agentConfirm.observe(this) { pending -> onAgentConfirm(this, pending) }

        viewModel.visionResult.observe(this) { event -> onVisionResult(this, event) }
        viewModel.visionMessage.observe(this) { event -> onIdleError(this, event) }
        viewModel.staleRoundNotice.observe(this) { event -> onToast(this, event) }
        viewModel.deleteCancelled.observe(this) { event -> onDeleteCancelled(this, event) }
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
        if (::homeRenderer.isInitialized) homeRenderer.styleUndoBar(sb)
        sb.show()
    }

    /**
     * In portrait, falls back to voiceFabLayout when the renderer is not set up or its undoAnchor
     * is null; voiceFabLayout is lateinit, so it must be set before this is called.
     */
    private fun undoSnackbarAnchor(): View? {
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) return null
        return (if (::homeRenderer.isInitialized) homeRenderer.undoAnchor() else null) ?: voiceFabLayout
    }

    /*
     * MainActivity drives the home result area: after a record or a query it fills one result card or
     * a stacked list, and it shows two kinds of snackbar, one to undo a record and one to confirm an
     * agent's action. The card methods share queryCardItem and queryCardsOnScreen, so the last card
     * shown decides whether the location can be edited and what the renderer is told. The agent
     * snackbar is tracked in agentConfirmShown, so a repeated render with the same request does
     * nothing. View fields are lateinit, so each method checks whether they are initialized first.
     */

    /** 代理确认的 snackbar——展示 agent 的动作描述 + 倒计时「确认」；
     *  点确认走 viewModel.answerAgentConfirm(confirm, true)，到期或滑走按 false 回答。 */
    private fun renderAgentConfirm(pending: AgentConfirmGate.Pending?) {
        val shown = agentConfirmShown
        if (shown?.first === pending) return
        // The field is cleared before the old snackbar is dismissed, so that snackbar's
        // onDismissed fails its identity check and returns early; replacing a snackbar never
        // answers the old request with false and never queues a re-render.
        agentConfirmShown = null
        shown?.second?.dismiss()
        if (pending == null) return
        // 剩余可见时长（留 2s 余量）；不足 3s 不再弹，展示期在下方夹到 60s 内。
        val remaining = pending.deadlineAt - SystemClock.elapsedRealtime() - AGENT_CONFIRM_MARGIN_MS
        if (remaining < AGENT_CONFIRM_MIN_SHOW_MS) return
        val confirm = pending.confirm
        // 有查询卡底页打开时把 Snackbar 挂到底页自己窗口的 DecorView 上；否则仍挂 Activity content。
        val topDialogDecor = supportFragmentManager.fragments
            .firstOrNull { isQueryCardSheet(it) && !it.isRemoving }
            ?.let { (it as? DialogFragment)?.dialog?.window?.decorView }
        val parent = topDialogDecor ?: findViewById<View>(android.R.id.content)
        // remaining<3000L 已保下界，此处只夹上界。
        val sb = Snackbar.make(parent, confirm.summary, remaining.coerceAtMost(AGENT_CONFIRM_MAX_SHOW_MS).toInt())
            .setAnchorView(undoSnackbarAnchor())
            .setAction(getString(R.string.agent_confirm_action)) { viewModel.answerAgentConfirm(confirm, true) }
            .addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    // Ignores callbacks from a snackbar that has since been replaced or cleared.
                    if (agentConfirmShown?.second !== transientBottomBar) return
                    agentConfirmShown = null
                    // 倒计时到期(TIMEOUT)/滑走(SWIPE)按不确认(false)回答，不重弹。
                    if (event == DISMISS_EVENT_TIMEOUT || event == DISMISS_EVENT_SWIPE) {
                        viewModel.answerAgentConfirm(confirm, false)
                    } else if (event == DISMISS_EVENT_MANUAL && !isChangingConfigurations && !isFinishing) {
                        // 被手动收起后下一柄主线程任务再 render，有 pending 即重建确认 snackbar。
                        autoResetHandler.post { renderAgentConfirm(viewModel.agentConfirm.value) }
                    }
                }
            })
        // Clears the anchor set in the builder chain above, because that anchor belongs to the
        // Activity layout and not to the sheet's window.
        if (topDialogDecor != null) sb.setAnchorView(null)   // 挂在底页窗口时不锚到 Activity 视图
        if (::homeRenderer.isInitialized) homeRenderer.styleUndoBar(sb)
        agentConfirmShown = pending to sb
        sb.show()
    }

    /**
     * The sheet gets the recognized items, any location taken from the image, the reason for an
     * empty result, and the view model's default location.
     */
    private fun showVisionSheet(result: MainViewModel.VisionResult) {
        val sheet = VisionRecognizeSheetFragment.newInstance(
            result.items,
            result.locationFromImage,
            result.emptyReason,
            viewModel.defaultVisionLocation()
        )
        attachVisionSheetCallbacks(sheet)
        sheet.show(supportFragmentManager, "vision_recognize_sheet")
    }

    private fun attachVisionSheetCallbacks(sheet: VisionRecognizeSheetFragment) {
        sheet.setOnConfirm { confirmed, location, locationId ->
            viewModel.saveRecognizedItems(confirmed, location, locationId)
        }
        sheet.setOnRetake {
            // Retaking uses the camera when permission is granted and falls back to the gallery
            // otherwise.
            if (hasCameraPermission()) launchCamera() else pickFromGallery()
        }
    }

    private fun showRecordUndoSnackbar(state: MainViewModel.RecordUndoState) {
        val parent = findViewById<View>(android.R.id.content)
        // Agent runs choose a batch text for two or more names, a single text for one, and an
        // unnamed text for none; other records use the batch text for two or more names and
        // otherwise the first name, or an empty string.
        val message = if (state.agentRunId != null) {
            if (state.names.size > 1) {
                getString(R.string.agent_undo_message_batch, state.names.size, state.names.joinToString("、"))
            } else if (state.names.size == 1) {
                getString(R.string.agent_undo_message, state.names.first())
            } else {
                getString(R.string.agent_undo_message_unnamed)
            }
        } else if (state.names.size > 1) {
            getString(R.string.record_undo_message_batch, state.names.size, state.names.joinToString("、"))
        } else {
            getString(R.string.record_undo_message, state.names.firstOrNull().orEmpty())
        }
        // The custom duration of 5000ms is passed straight to Snackbar.make.
        val snackbar = Snackbar.make(parent, message, UiConst.RECORD_UNDO_SHOW_MS)
            .setAnchorView(undoSnackbarAnchor())
            .setAction(getString(R.string.record_undo_action)) {
                // The renderer is told about the undo only when undoRecord returns true.
                if (viewModel.undoRecord(state)) {
                    if (::homeRenderer.isInitialized) homeRenderer.onRecordUndo(state)
                }
            }
            .addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    // 未点「撤销」收起即保留本次记录。
                    if (event != DISMISS_EVENT_ACTION) {
                        viewModel.keepRecord(state)
                    }
                }
            })
        if (::homeRenderer.isInitialized) homeRenderer.styleUndoBar(snackbar)
        snackbar.show()
    }

    /**
     * Query state is reset before the completeness check, so even an early return leaves no query
     * item and a location that cannot be edited.
     */
    private fun showRecordCard(names: List<String>, location: String?, category: String?, quantityNote: String? = null, placed: List<RecordEntries.Placed> = emptyList()) {
        if (!::recordCard.isInitialized) return
        queryCardsOnScreen = false
        recordCardTitle.setText(R.string.record_card_title)
        recordCardIntent.setText(IntentCodeLabel.of(IntentRecognitionService.IntentType.RECORD_LOCATION))
        recordCardEdit.visibility = View.GONE
        recordCardEdit.setOnClickListener(null)
        queryCardItem = null
        setQueryCardLocationEditable(false)
        // A record with no names, a null location, or a blank category hides both the single card
        // and the stack.
        if (names.isEmpty() || location == null || category.isNullOrBlank()) {
            recordCard.visibility = View.GONE
            recordCardStack?.visibility = View.GONE
            return
        }
        val locationText = PendingLocation.display(location)
        if (names.size > 1) {
            recordCard.visibility = View.GONE
            renderStackedRecordCards(names, locationText, category, placed)
            recordCardStack?.visibility = View.VISIBLE
        } else {
            recordCardStack?.visibility = View.GONE
            // 数量备注（如「1盒20支」）折进物品名尾。
            recordCardItem.text = if (quantityNote != null) "${names.first()}（$quantityNote）" else names.first()
            recordCardLocation.text = locationText
            recordCardCategory.text = category
            recordCard.visibility = View.VISIBLE
        }
        if (::resultLabel.isInitialized) resultLabel.visibility = View.GONE
        if (::voiceResultText.isInitialized) voiceResultText.visibility = View.GONE
    }

    /**
     * An empty list returns at once and leaves whatever card was showing unchanged.
     */
    private fun showQueryCards(items: List<com.example.itemfinder.data.entity.Item>) {
        if (!::recordCard.isInitialized || items.isEmpty()) return
        // With several hits, queryCardItem stays null, so only a single hit can edit its location
        // or trigger onQueryCardShown.
        if (items.size > 1) {
            queryCardItem = null
            recordCard.visibility = View.GONE
            recordCardEdit.visibility = View.GONE
            renderStackedQueryCards(items)
            recordCardStack?.visibility = View.VISIBLE
        } else {
            val item = items.first()
            recordCardStack?.visibility = View.GONE
            recordCardTitle.setText(R.string.record_card_query_title)
            recordCardIntent.setText(IntentCodeLabel.of(IntentRecognitionService.IntentType.QUERY_LOCATION))
            recordCardItem.text = item.name
            recordCardLocation.text = PendingLocation.display(item.location)
            recordCardCategory.text = item.category
            recordCard.visibility = View.VISIBLE
            queryCardItem = item
            viewModel.onQueryCardShown(item)
            setQueryCardLocationEditable(true)
            recordCardEdit.visibility = View.VISIBLE
            // The listener captures this item, so a later query that replaces the listener also
            // replaces the target.
            recordCardEdit.setOnClickListener { showQueryCardsClick(item) }
        }
        if (::resultLabel.isInitialized) resultLabel.visibility = View.GONE
        if (::voiceResultText.isInitialized) voiceResultText.visibility = View.GONE
        // Set after both branches so the flag is true whenever any query card, single or stacked,
        // is visible.
        queryCardsOnScreen = true
        // The renderer receives one location per item, in list order.
        if (::homeRenderer.isInitialized) homeRenderer.onQueryShown(items.map { it.location })
    }

    private object UiConst {
        const val RECORD_UNDO_SHOW_MS = 5_000
    }

    /*
     * Shows voice or query results either as plain text or as a stack of overlapping cards, and lets
     * the user edit the item on the query card through an edit sheet or change its location through a
     * location picker. Edits go from the sheet or picker to the view model, then back into the card
     * views through refreshQueryCard, which only acts while the edited item is still the one held in
     * queryCardItem. A location pick is staged with beginQueryCardLocationPick before the picker opens
     * and claimed with takeQueryCardLocationPick when a result arrives. Several helpers check
     * isInitialized first, so they do nothing if called before those views are assigned.
     */

    /**
     * Falls back to an empty list while the view model has no group options yet.
     */
    override fun groupOptions(): List<Pair<String, String>> =
        viewModel.groupOptions.value ?: emptyList()

    // Hides the result label when the heading has none; otherwise shows it per the heading's rules.
    private fun applyResultHeading(heading: ResultHeading) {
        val labelRes = heading.labelRes
        if (labelRes == null) {
            resultLabel.visibility = View.GONE
            return
        }
        resultLabel.setText(labelRes)
        // The result depends on the voice text's visibility and on queryCardsOnScreen, so both
        // must be set before this runs.
        val voiceTextVisible = voiceResultText.visibility == View.VISIBLE
        resultLabel.visibility =
            if (heading.visibleWith(voiceTextVisible, queryCardsOnScreen)) View.VISIBLE else View.GONE
    }

    // Shows the action's label and keeps the action as the view's tag; hides the view when there is none.
    private fun showResultAction(action: ResultAction?) {
        // Returns before storing the tag if the view is not assigned yet.
        if (!::resultAction.isInitialized) return
        val view = resultAction
        view.tag = action
        view.text = action?.label
        view.visibility = if (action == null) View.GONE else View.VISIBLE
    }

    /**
     * Replaces any previous cards with one overlapping card per item, each showing its own
     * location and category.
     */
    private fun renderStackedQueryCards(items: List<Item>) {
        val stack = recordCardStack ?: return
        stack.removeAllViews()
        val density = resources.displayMetrics.density
        // With a density of 2.0 the overlap is 36 px, and every card after the first gets that
        // amount as a negative top margin, so it slides up over the card before it.
        val overlap = (18 * density).toInt()
        for ((index, item) in items.withIndex()) {
            val card = layoutInflater.inflate(
                R.layout.item_record_card_stacked, stack, false
            )
            card.findViewById<TextView>(R.id.stack_name).text = item.name
            // Numbering is 1-based, so the second of three items is given 2 and 3.
            card.findViewById<TextView>(R.id.stack_index).text = getString(
                R.string.record_card_stack_index, index + 1, items.size
            )
            card.findViewById<TextView>(R.id.stack_meta).apply {
                text = getString(
                    R.string.record_card_stack_meta,
                    PendingLocation.display(item.location), item.category
                )
                visibility = View.VISIBLE
            }
            val lp = card.layoutParams as LinearLayout.LayoutParams
            lp.topMargin = if (index == 0) 0 else -overlap
            card.layoutParams = lp
            // Elevation grows with position so later cards draw above earlier ones; at density 2.0
            // the third card gets 6 px.
            card.elevation = (index + 1) * density
            stack.addView(card)
        }
    }

    private fun showQueryCardsClick(item: Item) {
        // Uses the held queryCardItem when there is one, so the sheet opens on the latest edited
        // copy rather than the clicked one.
        openEditSheet(queryCardItem ?: item)
    }

    private fun openEditSheet(item: Item) {
        val sheet = ItemEditSheetFragment.newInstance(item)
        // The view model is told about the edit before the sheet is shown.
        viewModel.beginQueryCardEdit(item)
        attachEditSheetCallbacks(sheet, item)
        sheet.show(supportFragmentManager, "ItemEditSheet")
    }

    private fun attachEditSheetCallbacks(sheet: ItemEditSheetFragment, original: Item) {
        // Builds the saved item from the original. A null category keeps both the original
        // category and its categoryId, so the two never come from different sources; every other
        // field is taken from the sheet's result as is.
        sheet.onSave = { result ->
            val updated = original.copy(
                name = result.name,
                category = result.category ?: original.category,
                categoryId = if (result.category != null) result.categoryId
                    else original.categoryId,
                location = result.location,
                locationId = result.locationId,
                remark = result.remark,
                status = result.status,
                quantity = result.quantity,
                groupId = result.groupId,
                expiryDate = result.expiryDate,
                borrowedTo = result.borrowedTo,
                borrowedAt = result.borrowedAt,
            )
            applyQueryCardEdit(updated)
            if (result.newImageUri != null) {
                // The toast only appears when a new image was picked; the save below runs either
                // way.
                Toast.makeText(
                    this,
                    R.string.query_card_edit_uploading,
                    Toast.LENGTH_SHORT
                ).show()
            }
            viewModel.saveQueryCardEdit(updated, original, result.newImageUri)
        }
    }

    private fun applyQueryCardEdit(updated: Item) {
        // Updates the view model and the visible card right away, before saveQueryCardEdit is
        // called.
        viewModel.onQueryCardEdited(updated)
        refreshQueryCard(updated)
    }

    private fun refreshQueryCard(updated: Item) {
        // Ignores updates for any item other than the one on the card, for example when the card
        // has since switched to another item.
        if (queryCardItem?.id != updated.id) return
        queryCardItem = updated
        recordCardItem.text = updated.name
        recordCardLocation.text = PendingLocation.display(updated.location)
        recordCardCategory.text = updated.category
        // After any refresh the location row is left editable.
        setQueryCardLocationEditable(true)
    }

    /** Makes the query card's location row open the location picker, or makes it read-only. */
    private fun setQueryCardLocationEditable(editable: Boolean) {
        // Does nothing until the location row has been bound.
        if (!::recordCardLocationRow.isInitialized) return
        val row = recordCardLocationRow
        if (editable) {
            row.setOnClickListener { openQueryCardLocationPicker() }
        } else {
            row.setOnClickListener(null)
        }
        row.isClickable = editable
        row.isFocusable = editable
        // When editable, the row gets a minimum height of 48 dp as its touch target; when
        // read-only it gets no minimum.
        row.minimumHeight = if (editable) (48 * resources.displayMetrics.density).toInt() else 0
        // The description reads whatever location text is already shown, so the text must be set
        // first, as refreshQueryCard does.
        row.contentDescription = if (editable) getString(
            R.string.query_card_location_desc, recordCardLocation.text
        ) else null
        recordCardLocation.setTextColor(
            getColor(if (editable) R.color.primary else R.color.neutral_800)
        )
        recordCardLocation.setCompoundDrawablesRelativeWithIntrinsicBounds(
            0, 0, if (editable) R.drawable.ic_chevron_right else 0, 0
        )
        recordCardLocation.compoundDrawableTintList = if (editable) {
            ColorStateList.valueOf(getColor(R.color.primary))
        } else {
            null
        }
        // The renderer restyles the card only after all of the changes above are applied.
        if (::homeRenderer.isInitialized) homeRenderer.restyleResultCard()
    }

    private fun openQueryCardLocationPicker() {
        val item = queryCardItem ?: return
        // Will not open another picker while a fragment tagged "LocationPicker" exists.
        if (supportFragmentManager.findFragmentByTag("LocationPicker") != null) return
        // The item is staged in the view model before the picker opens, so the pick can be matched
        // to it later.
        viewModel.beginQueryCardLocationPick(item)
        LocationPickerSheetFragment.show(
            supportFragmentManager, "main_query_card_location", item.groupId,
            getString(R.string.location_picker_title), item.locationId
        )
    }

    private fun onQueryCardLocationPicked(picked: LocationPickerSheetFragment.Picked) {
        // A pick with no staged item shows the stale toast, and nothing is saved.
        val original = viewModel.takeQueryCardLocationPick() ?: run {
            Toast.makeText(this, R.string.query_card_location_stale, Toast.LENGTH_LONG).show()
            return
        }
        // When apply returns null, nothing is saved, refreshed or announced.
        val updated = QuickLocationChange.apply(original, picked.id, picked.path)
            ?: return
        viewModel.saveQueryCardLocation(updated, original)
        refreshQueryCard(updated)
        showLocationChangedSnackbar(original, updated)
    }

    private fun showLocationChangedSnackbar(original: Item, updated: Item) {
        // Undo is offered only when canUndo allows it for the original; otherwise the message uses
        // the "filled" text and has no action.
        val undoAvailable = QuickLocationChange.canUndo(original)
        val message = getString(
            if (undoAvailable) R.string.query_card_location_changed
            else R.string.query_card_location_filled,
            PendingLocation.display(updated.location)
        )
        // The snackbar stays up for 5000 ms and is anchored to undoSnackbarAnchor().
        val snackbar = Snackbar.make(findViewById(android.R.id.content), message, 5000)
            .setAnchorView(undoSnackbarAnchor())
        if (undoAvailable) {
            snackbar.setAction(getString(R.string.record_undo_action)) {
                // The undo base is worked out when undo is tapped, from the current card item and
                // the saved update, because the item may have changed since the snackbar appeared.
                val currentBase = viewModel.queryCardUndoBase(
                    queryCardItem,
                    updated
                )
                // If the location changed again after this update, the user gets a toast and no
                // revert is made.
                if (QuickLocationChange.isUndoStale(currentBase, updated, original)) {
                    Toast.makeText(
                        this,
                        R.string.item_list_undo_location_stale,
                        Toast.LENGTH_LONG
                    ).show()
                    return@setAction
                }
                // The revert starts from the current base and is saved with that base as the
                // original it replaces.
                val reverted = QuickLocationChange.revert(currentBase, original)
                viewModel.saveQueryCardLocation(reverted, currentBase)
                refreshQueryCard(reverted)
            }
        }
        if (::homeRenderer.isInitialized) homeRenderer.styleUndoBar(snackbar)
        snackbar.show()
    }

    // Stacked record cards, one per name. With per-card entries each card shows its own
    // location/category; otherwise only the last card shows the shared location/category.
    private fun renderStackedRecordCards(
        names: List<String>,
        location: String,
        category: String,
        placed: List<RecordEntries.Placed> = emptyList()
    ) {
        // perCard is decided before the stack check, so it is worked out even when no cards are
        // drawn.
        val perCard = RecordEntries.perCard(names, placed)
        val stack = recordCardStack ?: return
        stack.removeAllViews()
        val density = resources.displayMetrics.density
        val overlap = (18 * density).toInt()
        for ((index, name) in names.withIndex()) {
            val card = layoutInflater.inflate(
                R.layout.item_record_card_stacked, stack, false
            )
            val isLast = index == names.lastIndex
            card.findViewById<TextView>(R.id.stack_name).text = name
            card.findViewById<TextView>(R.id.stack_index).text = getString(
                R.string.record_card_stack_index, index + 1, names.size
            )
            val meta = card.findViewById<TextView>(R.id.stack_meta)
            if (perCard) {
                // The entry is read at the card's position, so each name is paired with the placed
                // entry at the same index.
                val entry = placed[index]
                meta.text = getString(
                    R.string.record_card_stack_meta,
                    PendingLocation.display(entry.location), entry.category
                )
                meta.visibility = View.VISIBLE
            } else if (isLast) {
                // The shared location is shown as passed in, while per-card locations go through
                // PendingLocation.display.
                meta.text = getString(R.string.record_card_stack_meta, location, category)
                meta.visibility = View.VISIBLE
            } else {
                meta.visibility = View.GONE
            }
            val lp = card.layoutParams as LinearLayout.LayoutParams
            lp.topMargin = if (index == 0) 0 else -overlap
            card.layoutParams = lp
            card.elevation = (index + 1) * density
            stack.addView(card)
        }
    }

    /**
     * Switches to plain text: shows the label and text, hides both card views, and clears
     * queryCardsOnScreen so applyResultHeading treats no cards as shown.
     */
    private fun showPlainResultText() {
        if (::resultLabel.isInitialized) resultLabel.visibility = View.VISIBLE
        if (::voiceResultText.isInitialized) voiceResultText.visibility = View.VISIBLE
        if (::recordCard.isInitialized) recordCard.visibility = View.GONE
        recordCardStack?.visibility = View.GONE
        queryCardsOnScreen = false
    }

    /*
     * Runs the home screen: voice input goes through SenseVoiceRecognitionManager, the recognized text
     * is shown with an edit link, and the text is sent to MainViewModel; photos from the camera or
     * gallery are compressed and sent to the same view model. A main-looper Handler clears the result
     * area after a delay. The held-result flags, the deadline and the open edit dialog together decide
     * whether and when that clear is rescheduled. The lateinit view model, views and recognizer must
     * be set up before any handler callback or click runs.
     */

    /**
     * 点击结果行的动作键：执行 tag 中保存的动作，若返回撤销状态则交给首页渲染器。
     */
    private fun onResultActionClicked() {
        val act = resultAction.tag as? ResultAction ?: return  // 无动作则不处理
        showResultAction(null)  // 动作只执行一次，点击后隐藏
        // A null return means there is nothing to undo. The renderer may also be absent.
        val state = viewModel.onResultAction(act) ?: return
        if (::homeRenderer.isInitialized) homeRenderer.onRecordUndo(state)
    }

    /**
     * 在结果区显示识别文字，末尾附带可点击的“编辑”提示。
     */
    private fun showHeardText(text: String) {
        heardText = text
        // Builds the formatted prefix, a full-width space, and then the edit hint. start is taken
        // after the space, so only the hint gets the primary colour. For example, with a
        // 10-character prefix the space sits at index 10 and the span runs from 11 to the end.
        voiceHeardText.text = SpannableStringBuilder(
            getString(R.string.voice_heard_prefix, HeardTextEdit.displayText(text))
        ).append('　').also { sb ->
            val start = sb.length
            sb.append(getString(R.string.voice_heard_edit))
            sb.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.primary)),
                start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        // Screen readers get the raw text, not the HeardTextEdit.displayText form.
        voiceHeardText.contentDescription =
            getString(R.string.voice_heard_edit_description, text)
        voiceHeardText.visibility = View.VISIBLE
    }

    /** 识别文字编辑对话框是否正在显示。 */
    private fun isEditingHeardText(): Boolean = heardTextEditDialog?.isShowing == true

    /** 清除识别文字并隐藏该行。 */
    private fun clearHeardText() {
        heardText = null
        // Guards against calls made before the views are bound.
        if (::voiceHeardText.isInitialized) {
            voiceHeardText.visibility = View.GONE
        }
    }

    /** 打开识别文字编辑对话框，提交后按修改后的文字重新理解。 */
    private fun openHeardTextEditor() {
        val original = heardText ?: return
        // Stops a second dialog from opening on repeated taps.
        if (heardTextEditDialog?.isShowing == true) return
        cancelAutoReset()  // 防止自动清空擦掉正在编辑的内容
        if (HeardTextEdit.exitsListenModeOnEdit(isListenMode)) exitListenModeForEdit()
        val input = EditText(this).apply {
            setText(original)
            setSelection(original.length)
            hint = getString(R.string.voice_heard_edit_hint)
            // Single-line text type, but with horizontal scrolling off and maxLines set to 4 the
            // text wraps onto up to four lines.
            inputType = InputType.TYPE_CLASS_TEXT
            setHorizontallyScrolling(false)
            maxLines = 4
            imeOptions = EditorInfo.IME_ACTION_DONE
        }
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // These padding values are raw pixels, not dp.
            setPadding(48, 16, 48, 0)
            addView(input)
        }
        // 经提交按钮重新提交时，关闭对话框后不再恢复自动清空
        var resubmitted = false
        val dlg = AlertDialog.Builder(this)
            .setTitle(R.string.voice_heard_edit_title)
            .setView(container)
            .setPositiveButton(R.string.voice_heard_edit_submit) { _, _ ->
                HeardTextEdit.textToResubmit(original, input.text.toString())?.let {
                    resubmitted = true
                    resubmitHeardText(it)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .setOnDismissListener {
                heardTextEditDialog = null
                // Skips rescheduling while the activity is being recreated or finishing, so no
                // clear is posted against a dying instance.
                if (!resubmitted && !isChangingConfigurations && !isFinishing) {
                    resumeAutoResetAfterEdit()
                }
            }
            .create()
        heardTextEditDialog = dlg
        // Makes the keyboard open together with the dialog.
        dlg.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        )
        dlg.show()
        input.requestFocus()
    }

    /** 编辑识别文字前退出连续聆听，改为整句交付并停止识别。 */
    private fun exitListenModeForEdit() {
        isListenMode = false
        // Switches to whole-sentence delivery before stopping, so later sessions no longer deliver
        // partial sentences.
        speechVoiceRecognitionManager.deliverOnSentenceEnd = false
        Log.d(TAG, "改识别文字：退出连续聆听（交付模式=整句交付）")
        // A failed stop is only logged, so the button and icon still return to idle.
        try {
            speechVoiceRecognitionManager.stopListening()
        } catch (e: Exception) {
            Log.e(TAG, "停止语音识别失败: ${e.message}")
        }
        updateVoiceButtonState(false)
        voiceFabLayout.setIcon(R.drawable.ic_mic)
    }

    /**
     * 编辑对话框取消后，若结果区仍可见，按 [HeardTextEdit.resetDelayAfterEditCancelled]
     * 给出的延时重新安排自动清空。
     */
    private fun resumeAutoResetAfterEdit() {
        if (resultContainer.visibility != View.VISIBLE) return
        // A null delay means no reschedule, for example when the hold rules say the result should
        // stay.
        HeardTextEdit.resetDelayAfterEditCancelled(
            queryResultHeld,
            conversationResultHeld,
            queryResultHoldPaused,
        )?.let { delay ->
            autoResetHandler.removeCallbacks(autoResetRunnable)
            autoResetHandler.postDelayed(autoResetRunnable, delay)
            // The deadline is tracked only for a held query result.
            if (queryResultHeld) {
                queryResultDeadline = SystemClock.elapsedRealtime() + delay
            }
        }
    }

    /**
     * 以修改后的识别文字重新提交给 VM 处理。
     */
    private fun resubmitHeardText(edited: String) {
        // Drops deferred results from the earlier text so they cannot overwrite the new result.
        discardDeferredResults("改过的识别文字重新提交")
        showResultState()
        applyResultHeading(ResultHeading.DONE)
        voiceResultText.text = edited
        showHeardText(edited)
        Log.d(TAG, "改过的识别文字重新理解: $edited")
        viewModel.processVoiceInput(edited)
    }

    /**
     * 设置点击监听器
     */
    private fun setupClickListeners() {
        btnSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        btnItemList.setOnClickListener {
            startActivity(Intent(this, ItemListActivity::class.java))
        }
        btnHelp.setOnClickListener {
            startActivity(Intent(this, HelpActivity::class.java))
        }
        btnVision.setOnClickListener {
            // If permission is missing, the request is made and the camera opens from the launcher
            // callback on grant.
            if (hasCameraPermission()) {
                launchCamera()
            } else {
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }

    // ---- 图像入口 ----

    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED

    /** 启动系统相机。相机不可用时回退到相册选图。 */
    private fun launchCamera() {
        try {
            // Each capture gets a timestamped file under the cache "camera" directory. The result
            // of mkdirs is not checked.
            val imageDir = File(cacheDir, "camera").apply { mkdirs() }
            val imageFile = File(imageDir, "capture_${System.currentTimeMillis()}.jpg")
            // The authority must match a FileProvider declared for this package. If the path is
            // not covered, an exception is thrown and the catch falls back to the gallery.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", imageFile)
            // This must be set before launching, because the result callback reads it.
            pendingCameraUri = uri
            takePictureLauncher.launch(uri)
        } catch (e: Exception) {
            Log.e(TAG, "启动相机失败: ${e.message}", e)
            Toast.makeText(this, R.string.vision_camera_unavailable, Toast.LENGTH_LONG).show()
            pickFromGallery()
        }
    }

    private fun pickFromGallery() {
        // Limits the picker to images of any type.
        galleryLauncher.launch("image/*")
    }

    /** 已获得图片（相机拍照/相册选图）→ 压缩为 base64 → 送 VM 识别流程。 */
    private fun onImagePicked(uri: Uri) {
        // Compression runs in lifecycleScope, so it is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            val compressed = ImageCompressor.compressToBase64(this@MainActivity, uri)
            // Null means compression failed. The user sees a toast and nothing reaches the view
            // model.
            if (compressed == null) {
                Toast.makeText(this@MainActivity, R.string.vision_compress_failed, Toast.LENGTH_LONG).show()
                return@launch
            }
            // Image input has no heard text, so the old line is hidden.
            clearHeardText()
            viewModel.recognizeFromImage(compressed.base64, compressed.mimeType, sourceUri = uri)
        }
    }

    /**
     * 停止语音识别并恢复空闲状态。
     */
    private fun stopListening() {
        // Resets both the listening and listen-mode flags, unlike exitListenModeForEdit, which
        // only clears listen mode.
        speechVoiceRecognitionManager.stopListening()
        isListening = false
        isListenMode = false
        voiceFabLayout.resetToIdle()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // 使用 PermissionManager 处理麦克风权限结果
        permissionManager.handlePermissionResult(
            requestCode,
            permissions,
            grantResults,
            {
                // 权限已授予
                Toast.makeText(this, getString(R.string.permission_mic_ready), Toast.LENGTH_SHORT).show()
            },
            {
                // 权限被拒绝
                clearHeardText()
                // On denial the result area is reused to show why voice input is unavailable.
                showResultState()
                applyResultHeading(ResultHeading.NONE)
                voiceResultText.text = getString(R.string.permission_mic_needed)
                Toast.makeText(this, R.string.permission_required, Toast.LENGTH_LONG).show()
            }
        )
    }

    /**
     * 初始化语音识别器（如果未初始化）
     */
    private fun initSpeechRecognitionIfNeeded() {
        // Creates and initializes the recognizer once, and repeated calls keep the existing
        // instance.
        if (!::speechVoiceRecognitionManager.isInitialized) {
            speechVoiceRecognitionManager = SenseVoiceRecognitionManager(this).apply {
                initialize()
            }
        }
    }

    /*
     * Runs the home screen: voice input through the recognition manager, a result area, and a held
     * query or conversation result. A held query result stays on screen until a deadline measured on
     * SystemClock.elapsedRealtime, and then autoResetRunnable returns the screen to idle. onStart
     * checks auth and reattaches restored sheets. onResume rebuilds the activity on a theme or
     * home-style change, or else restarts the hold countdown from the time left. onPause and onStop
     * stop listening, onDestroy releases handlers, dialogs and the recognizer, and onSaveInstanceState
     * writes the held state under the companion keys so it survives process death.
     */

    override fun onStart() {
        super.onStart()
        // The auth check comes first, and on this path nothing below runs, so restored sheets are
        // not rewired.
        if (MainAuthGate.shouldReturnToLogin(AuthStateManager.getInstance(this).authState.value)) {
            navigateToLogin()
            return
        }
        initSpeechRecognitionIfNeeded()
        // Re-attach callbacks to sheets restored by the fragment manager.
        (supportFragmentManager.findFragmentByTag("vision_recognize_sheet") as? VisionRecognizeSheetFragment)
            ?.let { attachVisionSheetCallbacks(it) }
        // A sheet restored by the fragment manager has no callbacks; the ViewModel decides from
        // the sheet's itemId whether to attach it to the live item, restore the query card edit,
        // or drop the sheet as stale.
        val editSheet = supportFragmentManager.findFragmentByTag("ItemEditSheet") as? ItemEditSheetFragment
        if (editSheet != null) {
            when (val rewire = viewModel.queryCardEditRewire(editSheet.itemId)) {
                is QueryCardEditRewire.Attach -> attachEditSheetCallbacks(editSheet, rewire.item)
                is QueryCardEditRewire.Restore -> viewModel.restoreQueryCardEdit(rewire.itemId)
                QueryCardEditRewire.Stale -> {
                    editSheet.dismissAllowingStateLoss()
                    Toast.makeText(this, R.string.query_card_edit_stale, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Every held value is written only when its hold flag is set, so an absent key means nothing
     * was held.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        pendingCameraUri?.let { outState.putString(KEY_PENDING_CAMERA_URI, it.toString()) }
        // Held result state is saved so it survives process death.
        if (queryResultHeld) outState.putLong(KEY_QUERY_RESULT_DEADLINE, queryResultDeadline)
        if (queryResultHeld && queryResultHoldPaused) outState.putBoolean(KEY_QUERY_RESULT_PAUSED, true)
        // A pending card replay is saved as paused too, so either condition writes PAUSED as true.
        if (queryResultHeld && queryCardReplayPending) {
            outState.putBoolean(KEY_QUERY_RESULT_PAUSED, true)
        }
        if (conversationResultHeld) outState.putBoolean(KEY_CONVERSATION_RESULT_HELD, true)
        if (conversationResultHeld) {
            // The conversation result is saved from the text shown in voiceResultText, not from
            // the ViewModel.
            outState.putString(KEY_CONVERSATION_RESULT_TEXT, voiceResultText.text.toString())
        }
        if (queryResultHeld) {
            // When the encoder returns null (writes in flight or no query result), the deadline is
            // still saved but no JSON is.
            heldQueryResultJson()?.let { outState.putString(KEY_QUERY_RESULT_JSON, it) }
        }
    }

    /**
     * Encodes the held query result together with its replay query cards. Returns null
     * while query card writes are in flight or when no query result is shown.
     */
    private fun heldQueryResultJson(): String? {
        // onSaveInstanceState can call this before the ViewModel is set, so the guard returns null
        // rather than throwing.
        if (!::viewModel.isInitialized) return null
        if (viewModel.queryCardWriting.value == true) return null
        // Prefer ViewModel.renderedResult, fall back to viewModel.processedResult.
        val result = viewModel.renderedResult ?: viewModel.processedResult.value
        // A null result and a non-query result both fail this check.
        if (result?.isQueryResult != true) return null
        // copy builds a new result whose queryCards are the replay list, so the encoded JSON
        // carries the cards to rebuild without changing the ViewModel's object.
        return HeldQueryResultCodec.encode(
            result.copy(queryCards = viewModel.queryCardsForReplay(result))
        )
    }

    /**
     * Activity.startActivity goes through this override too, so any launch from home lets the
     * policy, given whether a query card sheet is open, decide whether to release the hold.
     */
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        if (ResultAutoResetPolicy.releaseHoldOnLeavingHome(isQueryCardSheetOpen())) {
            releaseQueryResultHold()
        }
        super.startActivityForResult(intent, requestCode, options)
    }

    /**
     * 在 onResume 中检查主题或首页样式是否变化，变化则 recreate；
     * 否则恢复结果保留窗口的倒计时。
     */
    override fun onResume() {
        super.onResume()
        if (navigatingToLogin) return
        // recreate rebuilds the activity, so the rest of the resume work is skipped.
        if (themeManager.isThemeChanged()) {
            recreate()
            return
        }
        if (::homeStyle.isInitialized && HomeStylePrefs.get(this) != homeStyle) {
            recreate()
            return
        }
        if (::homeRenderer.isInitialized) homeRenderer.onResume()
        // These restore-only flags are cleared on every resume.
        restoredQueryCardPaused = false
        heldQueryCardRestored = false
        if (queryCardReplayPending) scheduleQueryCardReplay()
        // 返回首页时，按剩余时间恢复保留窗口的倒计时。
        if (!isListening && !isListenMode) {
            // The policy turns the held flag and deadline into a delay; for example, a returned
            // 8000 posts the reset 8 s later, while zero or less resets to idle at once.
            val remaining = ResultAutoResetPolicy.remainingHoldMsOnResume(
                queryResultHeld,
                queryResultDeadline,
                SystemClock.elapsedRealtime()
            )
            // A paused hold, an open heard-text edit or a held conversation result keeps the
            // result shown with no countdown.
            if (!queryResultHoldPaused && !isEditingHeardText() && !conversationResultHeld) {
                if (remaining > 0) {
                    // The runnable is removed before posting so a second resume cannot queue two
                    // resets.
                    autoResetHandler.removeCallbacks(autoResetRunnable)
                    autoResetHandler.postDelayed(autoResetRunnable, remaining)
                } else {
                    cancelAutoReset()
                    showIdleState()
                }
            }
        }
        restoredQueryResultDeadline = null
        restoredConversationResultHeld = null
        if (permissionManager.hasMicrophonePermission()) prepareVoiceRecognition()
    }

    override fun onPause() {
        super.onPause()
        // 页面离开：移除语音按钮上挂起的回调
        if (::btnVoice.isInitialized) btnVoice.handler?.removeCallbacksAndMessages(null)

        // Leaving the home screen discards deferred results.
        discardDeferredResults("离开主页")
        // Only the replay runnable is removed here; a posted auto-reset stays queued.
        autoResetHandler.removeCallbacks(queryCardReplayRunnable)

        if (isListening || isListenMode) stopListening()
    }

    override fun onStop() {
        super.onStop()
        // Same guard as onPause: stopListening is called only while a listening flag is set.
        if (isListening || isListenMode) {
            stopListening()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        cancelAutoReset()
        cancelQueryCardReplay()
        fabTipHandler.removeCallbacks(restoreFabTipRunnable)
        if (::btnVoice.isInitialized) btnVoice.handler?.removeCallbacksAndMessages(null)

        if (::viewModel.isInitialized) {
            // Deletes still pending in the ViewModel are flushed before the activity goes away.
            viewModel.flushPendingDelete()
        }
        if (::voiceFabLayout.isInitialized) {
            voiceFabLayout.stopPulseAnimation()
        }
        if (::homeRenderer.isInitialized) homeRenderer.release()
        stylePickerDialog?.dismiss()
        stylePickerDialog = null
        // The listener is cleared before dismiss, so dismissing during teardown does not run the
        // dialog's dismiss handling.
        heardTextEditDialog?.setOnDismissListener(null)
        heardTextEditDialog?.dismiss()
        heardTextEditDialog = null

        // A failure while releasing the recognizer is logged and swallowed so the rest of
        // destruction is not interrupted.
        try {
            if (::speechVoiceRecognitionManager.isInitialized) {
                speechVoiceRecognitionManager.destroy()
            }
        } catch (e: Exception) {
            Log.e(TAG, "释放语音识别资源失败: ${e.message}")
        }
    }

    /**
     * Asks the recognition manager whether listening may start. When blocked, shows the
     * matching error and returns the button to idle, then returns true; otherwise false.
     */
    private fun rejectVoiceStartIfUnavailable(): Boolean {
        // startBlock returns null when listening may start, and then the elvis returns false with
        // no UI change.
        val reason = speechVoiceRecognitionManager.startBlock() ?: return false
        // The when covers every Block value with no else branch, so adding a new reason stops
        // compilation until it gets a message.
        val messageRes = when (reason) {
            VoiceStartGate.Block.NO_NETWORK -> R.string.error_voice_no_network
            VoiceStartGate.Block.NOT_CONFIGURED -> R.string.error_voice_not_configured
        }
        val msg = getString(messageRes)
        // The flag is cleared and the button reset first, so the failed start leaves no listening
        // state behind.
        isListening = false
        voiceFabLayout.resetToIdle()
        showResultState()
        showPlainResultText()
        applyResultHeading(ResultHeading.ERROR)
        voiceResultText.text = msg
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        return true
    }

    /** 检查语音识别是否可用，可用时复位语音按钮状态 */
    private fun prepareVoiceRecognition() {
        if (!speechVoiceRecognitionManager.isRecognitionAvailable()) {
            Log.w(TAG, "语音识别暂不可用")
            return
        }
        // Passing false sets isListening to false and resets the button unless listen mode is on.
        updateVoiceButtonState(false)
    }

    /** 更新语音按钮状态 */
    private fun updateVoiceButtonState(listening: Boolean) {
        isListening = listening
        // The button goes idle only when neither flag shows listening; in listen mode it keeps its
        // current look.
        if (!listening && !isListenMode) voiceFabLayout.resetToIdle()
    }

    /** 显示错误提示 */
    private fun showError(msg: String) {
        Log.e(TAG, msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        // Old heard text is cleared before the error fills the result area, so the two never show
        // together.
        clearHeardText()
        showResultState()
        applyResultHeading(ResultHeading.ERROR)
        voiceResultText.text = msg
        // This ends any listening state, which is why showError can be called from any point of a
        // recognition session.
        updateVoiceButtonState(false)
    }
}
