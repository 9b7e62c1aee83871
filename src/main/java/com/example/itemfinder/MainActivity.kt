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

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.example.itemfinder.analytics.HeartbeatReporter
import com.example.itemfinder.auth.AuthStateManager
import com.example.itemfinder.auth.MainAuthGate
import com.example.itemfinder.data.entity.Item
import com.example.itemfinder.permission.PermissionManager
import com.example.itemfinder.schedule.ScheduleReminderScheduler
import com.example.itemfinder.service.AgentConfirmGate
import com.example.itemfinder.service.DeferredRender
import com.example.itemfinder.service.DeferredResults
import com.example.itemfinder.service.HeldQueryResultCodec
import com.example.itemfinder.service.ProcessedResult
import com.example.itemfinder.service.ResultAutoResetPolicy
import com.example.itemfinder.service.ResultCardState
import com.example.itemfinder.service.SenseVoiceRecognitionManager
import com.example.itemfinder.service.VoiceEntrySourceSlot
import com.example.itemfinder.ui.home.HomeStyle
import com.example.itemfinder.ui.home.HomeStyleRenderer
import com.example.itemfinder.ui.sheet.ItemEditSheetFragment
import com.example.itemfinder.ui.sheet.LocationPickerSheetFragment
import com.example.itemfinder.ui.theme.BaseActivity
import com.example.itemfinder.ui.theme.ThemeManager
import com.example.itemfinder.ui.viewmodel.MainViewModel
import com.example.itemfinder.ui.widget.AgentProgressView
import com.example.itemfinder.ui.widget.CoachMarkOverlay
import com.example.itemfinder.ui.widget.VoiceFabLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch

class MainActivity : BaseActivity(), ItemEditSheetFragment.GroupOptionsProvider {

    private companion object {
        /**
         * Bundle keys read back in onCreate. The camera URI is stored as a string and rebuilt with
         * Uri.parse.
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
    private var restoredQueryResultDeadline: Long? = null
    private var restoredConversationResultHeld: Boolean? = null
    private var restoredConversationResultText: String? = null
    /** 重建时从 savedInstanceState 解码的查询结果。 */
    private var restoredQueryResult: ProcessedResult? = null
    private val resultCard = ResultCardState()
    private var queryCardReplayPending = false
    private var queryCardsOnScreen = false
    private var heldQueryCardRestored = false
    private var queryResultHeld = false
    private var queryResultHoldPaused = false
    private var queryResultDeadline = 0L
    private var conversationResultHeld = false
    private var conversationResultShownAt = 0L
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
    private lateinit var resultContainer: LinearLayout
    private lateinit var resultLabel: TextView
    private lateinit var resultAction: TextView
    private lateinit var btnResultDismiss: MaterialButton
    private lateinit var recordCard: MaterialCardView
    private lateinit var recordCardStack: LinearLayout
    private lateinit var recordCardItem: TextView
    private lateinit var recordCardLocationRow: View
    private lateinit var recordCardLocation: TextView
    private lateinit var recordCardCategory: TextView
    private lateinit var recordCardTitle: TextView
    private lateinit var recordCardIntent: TextView
    private lateinit var recordCardEdit: Button
    private var queryCardItem: Item? = null
    private lateinit var contentCard: MaterialCardView

    /**
     * Posts onto the main looper so onAutoReset runs on the UI thread. The runnable is held in a
     * field so the same instance can later be passed to removeCallbacks.
     */
    private val autoResetHandler = Handler(Looper.getMainLooper())
    private val autoResetRunnable = Runnable { onAutoReset() }
    private val AUTO_RESET_DELAY_MS = 5000L
    private val RECORD_UNDO_WINDOW_MS = 5000L

    // -- Listen state --
    private var isListenMode = false

    private lateinit var voiceInputText: TextView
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
    private val restoreFabTipRunnable = Runnable { restoreFabTip() }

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
    private var speechVoiceRecognitionManager: SenseVoiceRecognitionManager? = null
    private var isListening = false
    private var heardText: String? = null  // 上次识别的文本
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
                        savedDeadline = savedDeadline,
                        isPaused = savedInstanceState.getBoolean(KEY_QUERY_RESULT_PAUSED),
                        nowElapsedMs = SystemClock.elapsedRealtime()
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
            nowElapsedMs = SystemClock.elapsedRealtime(),
            savedResult = restoredQueryResult,
            liveResult = viewModel.processedResult.value
        )?.let(viewModel::restoreQueryResult)
        // Cleared so the decoded result is applied at most once.
        restoredQueryResult = null
        // A null held flag, meaning no Bundle, is compared with true and so counts as false.
        ResultAutoResetPolicy.conversationResultToRestore(
            hadConversationResultHeld = restoredConversationResultHeld == true,
            conversationResultText = restoredConversationResultText,
            liveResult = viewModel.processedResult.value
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

}
