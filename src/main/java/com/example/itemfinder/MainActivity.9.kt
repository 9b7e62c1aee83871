/*
 * MainActivity drives the home result area: after a record or a query it fills one result card or
 * a stacked list, and it shows two kinds of snackbar, one to undo a record and one to confirm an
 * agent's action. The card methods share queryCardItem and queryCardsOnScreen, so the last card
 * shown decides whether the location can be edited and what the renderer is told. The agent
 * snackbar is tracked in agentConfirmShown, so a repeated render with the same request does
 * nothing. View fields are lateinit, so each method checks whether they are initialized first.
 */
package com.example.itemfinder

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.example.itemfinder.data.entity.Item
import com.example.itemfinder.service.AgentConfirmGate
import com.example.itemfinder.service.IntentCodeLabel
import com.example.itemfinder.service.IntentRecognitionService
import com.example.itemfinder.service.PendingLocation
import com.example.itemfinder.service.RecordEntries
import com.example.itemfinder.ui.home.HomeStyleRenderer
import com.example.itemfinder.ui.sheet.ItemEditSheetFragment
import com.example.itemfinder.ui.sheet.VisionRecognizeSheetFragment
import com.example.itemfinder.ui.theme.BaseActivity
import com.example.itemfinder.ui.viewmodel.MainViewModel
import com.google.android.material.card.MaterialCardView
import com.google.android.material.snackbar.Snackbar

class MainActivity : BaseActivity(), ItemEditSheetFragment.GroupOptionsProvider {

    private lateinit var viewModel: MainViewModel

    private lateinit var recordCard: MaterialCardView
    private var recordCardStack: LinearLayout? = null
    private lateinit var recordCardTitle: TextView
    private lateinit var recordCardIntent: TextView
    private lateinit var recordCardItem: TextView
    private lateinit var recordCardLocation: TextView
    private lateinit var recordCardCategory: TextView
    private lateinit var recordCardEdit: Button
    private lateinit var voiceResultText: TextView
    private lateinit var resultLabel: TextView
    private lateinit var homeRenderer: HomeStyleRenderer
    /** 当前显示的查询大卡对应的物品；null = 记录卡 / 堆叠卡 / 空闲。 */
    private var queryCardItem: Item? = null
    /**
     * Pairs the pending request with the snackbar showing it; both the skip check in
     * renderAgentConfirm and the dismiss callback compare by reference against this pair.
     */
    private var agentConfirmShown: Pair<AgentConfirmGate.Pending, Snackbar>? = null
    /** 查询卡是否在屏（显示查询卡时为 true、显示记录卡时为 false）。 */
    private var queryCardsOnScreen = false
    /**
     * Posts on the main looper; renderAgentConfirm uses it to defer a re-render until after a
     * dismissal callback has finished.
     */
    private val autoResetHandler = Handler(Looper.getMainLooper())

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
        val remaining = pending.deadlineAt - SystemClock.elapsedRealtime() - 2000L
        if (remaining < 3000L) return
        val confirm = pending.confirm
        // 有查询卡底页打开时把 Snackbar 挂到底页自己窗口的 DecorView 上；否则仍挂 Activity content。
        val topDialogDecor = supportFragmentManager.fragments
            .firstOrNull { isQueryCardSheet(it) && !it.isRemoving }
            ?.let { (it as? DialogFragment)?.dialog?.window?.decorView }
        val parent = topDialogDecor ?: findViewById<View>(android.R.id.content)
        // remaining<3000L 已保下界，此处只夹上界。
        val sb = Snackbar.make(parent, confirm.summary, remaining.coerceAtMost(60_000L).toInt())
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
        sheet.setOnConfirm { confirmed, location, keepPhotoPath ->
            viewModel.saveRecognizedItems(confirmed, location, keepPhotoPath)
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
            recordCardEdit.setOnClickListener { onQueryCardEditClicked(this, item, it) }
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
}
