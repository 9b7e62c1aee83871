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
package com.example.itemfinder

import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.example.itemfinder.auth.AuthEventBus
import com.example.itemfinder.auth.LoginActivity
import com.example.itemfinder.ui.home.HomeStyle
import com.example.itemfinder.ui.home.HomeStylePrefs
import com.example.itemfinder.ui.home.HomeStyleRenderer
import com.example.itemfinder.ui.home.HomeStyleRenderers
import com.example.itemfinder.ui.sheet.ItemEditSheetFragment
import com.example.itemfinder.ui.theme.BaseActivity
import com.example.itemfinder.ui.widget.AgentProgressView
import com.example.itemfinder.ui.widget.CoachMarkOverlay
import com.example.itemfinder.ui.widget.LandscapeDockFit
import com.example.itemfinder.ui.widget.LandscapeResultFit
import com.example.itemfinder.ui.widget.VoiceFabLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.launch

class MainActivity : BaseActivity(), ItemEditSheetFragment.GroupOptionsProvider {

    // ── Views ─────────────────────────────────────────────
    private lateinit var contentCard: MaterialCardView
    private lateinit var btnSettings: View
    private lateinit var btnItemList: View
    private lateinit var btnHelp: View
    private lateinit var btnVision: View
    private lateinit var coachOverlay: CoachMarkOverlay
    private lateinit var fabTip: TextView

    private lateinit var idleContainer: LinearLayout
    private lateinit var listeningContainer: LinearLayout
    private lateinit var resultContainer: LinearLayout
    private lateinit var processingContainer: LinearLayout
    private lateinit var agentProgressView: AgentProgressView
    private lateinit var voiceInputText: TextView
    private lateinit var volumeWave: LinearLayout
    /**
     * Set once by navigateToLogin and never reset here. It keeps later auth events from starting a
     * second login screen.
     */
    private var navigatingToLogin = false

    private lateinit var voiceResultText: TextView
    private lateinit var resultLabel: TextView
    private lateinit var voiceHeardText: TextView
    private lateinit var resultAction: TextView

    private lateinit var voiceFabLayout: VoiceFabLayout
    private lateinit var btnVoice: FloatingActionButton
    private lateinit var btnResultDismiss: MaterialButton

    private lateinit var recordCard: MaterialCardView
    private lateinit var recordCardItem: TextView
    private lateinit var recordCardLocation: TextView
    private lateinit var recordCardCategory: TextView
    private lateinit var recordCardLocationRow: View
    private lateinit var recordCardTitle: TextView
    private lateinit var recordCardIntent: TextView
    private lateinit var recordCardEdit: Button
    /**
     * Unlike the other record-card views, this one is nullable, so a layout without
     * record_card_stack leaves it null instead of failing.
     */
    private var recordCardStack: LinearLayout? = null

    private lateinit var homeStyle: HomeStyle
    private lateinit var homeRenderer: HomeStyleRenderer

    /**
     * When true, initViews skips handleVoiceEntryIntent, so the launching intent is not handled a
     * second time after recreation.
     */
    private var recreatedFromSavedState = false

    private fun observeAuthEvents() {
        // The collection runs in lifecycleScope and is cancelled with the activity. Both event
        // types go to navigateToLogin, and its guard absorbs duplicates.
        lifecycleScope.launch {
            AuthEventBus.events.collect { event ->
                when (event) {
                    is AuthEventBus.AuthEvent.Unauthorized -> navigateToLogin()
                    is AuthEventBus.AuthEvent.RefreshLockout -> navigateToLogin()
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
                dock.height - borrow,
                tipRow.height + tipBottomMarginPx,
                voiceFabHeight,
                fabSize,
                collapsedBlock,
                distanceFromBottom,
                cardParent.paddingBottom,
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
                main.height - gapTop - gapBottom, padTopOrig, padBottomOrig,
                mainParent.paddingTop, mainParent.paddingBottom,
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
}
