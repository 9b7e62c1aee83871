/*
 * Runs the assistant chat screen, where a view model owns the message list, a loading flag and a
 * scroll-to-bottom signal, and the activity observes all three. Message lists are handed whole to
 * ChatAdapter, which picks a user or AI row layout for each message, while an empty list shows the
 * welcome panel instead. Questions come from the text field, the example prompts or hold-to-talk
 * speech whose results are written into the field. All of them go through sendQuestion to the view
 * model. onCreate applies the theme before super.onCreate, binds views before anything uses them
 * and loads history only after the observers are registered.
 */
package com.example.itemfinder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.itemfinder.auth.AuthEventBus
import com.example.itemfinder.permission.PermissionManager
import com.example.itemfinder.service.SenseVoiceRecognitionManager
import com.example.itemfinder.ui.theme.BaseActivity
import com.example.itemfinder.ui.theme.ThemeManager
import com.example.itemfinder.ui.viewmodel.ChatMessage
import com.example.itemfinder.ui.viewmodel.HelpViewModel

import kotlinx.coroutines.launch

/**
 * AI 对话页 Activity：
 * 1. 欢迎态 vs 聊天态切换（由消息列表是否为空驱动）
 * 2. 向上滚动加载更早的历史
 * 3. 按住说话的语音输入
 */
class HelpActivity : BaseActivity() {

    private companion object {
        const val TAG = "HelpActivity"
    }

    private lateinit var viewModel: HelpViewModel
    /**
     * Kept as a field so onResume can ask whether the theme changed since this instance applied
     * it.
     */
    private lateinit var themeManager: ThemeManager

    // Speech recognition
    private lateinit var permissionManager: PermissionManager
    /**
     * Given one listener in setupVoiceInput, then started and stopped by the mic button's touch
     * events.
     */
    private lateinit var speechManager: SenseVoiceRecognitionManager

    // Views
    private lateinit var recyclerMessages: RecyclerView
    private lateinit var welcomeContainer: LinearLayout
    private lateinit var editQuestion: EditText
    private lateinit var btnSend: ImageButton
    private lateinit var btnMic: ImageButton
    private lateinit var btnBack: View
    private lateinit var progressLoading: ProgressBar

    // Adapter
    private lateinit var adapter: ChatAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        // 在父类 onCreate 之前应用主题（必须在 setContentView 之前）
        themeManager = ThemeManager(this)
        themeManager.applyCurrentTheme(this)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)

        viewModel = ViewModelProvider(this).get(HelpViewModel::class.java)
        permissionManager = PermissionManager(this)
        speechManager = SenseVoiceRecognitionManager(this).apply { initialize() }

        // initViews must come first because the setup calls after it read the lateinit view
        // fields, and reading them earlier throws.
        initViews()
        setupVoiceInput()
        setupRecyclerView()
        observeData()
        observeAuthEvents()

        // 加载历史记录
        viewModel.loadHistory()
    }

    /**
     * 监听 AuthEventBus：需要登录时跳转到登录页
     */
    private fun observeAuthEvents() {
        // The collector is tied to lifecycleScope, so it is cancelled when the activity is
        // destroyed and keeps collecting while it is only stopped.
        lifecycleScope.launch {
            AuthEventBus.events.collect { event ->
                when (event) {
                    is AuthEventBus.AuthEvent.LoginRequired -> {
                        // LoginRequired is the only event this screen reacts to.
                        returnToLogin()
                    }
                }
            }
        }
    }

    private fun initViews() {
        recyclerMessages = findViewById(R.id.recycler_messages)
        welcomeContainer = findViewById(R.id.welcome_container)
        editQuestion = findViewById(R.id.edit_question)
        btnSend = findViewById(R.id.btn_send)
        btnMic = findViewById(R.id.btn_help_mic)
        btnBack = findViewById(R.id.btn_back)
        progressLoading = findViewById(R.id.progress_loading)

        // Going through the dispatcher keeps any registered back callbacks in effect, unlike
        // calling finish directly.
        btnBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }

        // 发送按钮
        btnSend.setOnClickListener { sendQuestion() }

        // 示例问题点击 → 填充输入框并发送
        listOf(R.id.example_1, R.id.example_2, R.id.example_3).forEach { id ->
            findViewById<View>(id)?.setOnClickListener { view ->
                val text = (view as TextView).text.toString()
                // sendQuestion then reads, trims and clears the field, so an example tap leaves
                // the input empty, as a typed send does.
                editQuestion.setText(text)
                sendQuestion()
            }
        }
    }

    /**
     * 配置语音输入：按住说话，松开后识别
     */
    private fun setupVoiceInput() {
        // Every callback that touches views posts its work with runOnUiThread.
        speechManager.setRecognitionListener(
            speechManager.createDefaultListener(
                onResults = { results ->
                    // 识别完成，将最终结果写入输入框
                    if (results.isNotEmpty()) {
                        runOnUiThread {
                            editQuestion.setText(results[0])
                            // The cursor is moved to the end of the recognized text so the user
                            // can keep typing after it.
                            editQuestion.setSelection(editQuestion.text.length)
                            resetMicAppearance()
                        }
                    }
                },
                onPartialResults = { partialResults ->
                    // 中间结果同样写入输入框
                    if (partialResults.isNotEmpty()) {
                        runOnUiThread {
                            // A partial result replaces the whole field, so any text typed before
                            // the press is overwritten; the button keeps its recording look until
                            // onResults or onError.
                            editQuestion.setText(partialResults[0])
                        }
                    }
                },
                onError = { errorCode ->
                    runOnUiThread {
                        // The button is restored before the toast so a failed recognition never
                        // leaves it showing the stop icon.
                        resetMicAppearance()
                        val errorMessage = speechManager.getErrorMessage(errorCode)
                        android.util.Log.e(TAG, "对话页语音识别错误: $errorCode / $errorMessage")
                        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
                    }
                },
                onEndOfSpeech = {},
                onReadyForSpeech = {}
            )
        )

        // 按住说话模式：ACTION_DOWN 开始录音，ACTION_UP/CANCEL 停止并识别
        btnMic.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                android.view.MotionEvent.ACTION_DOWN -> {
                    // Without permission the event is still consumed, but nothing is recorded and
                    // the button keeps its normal look.
                    if (!permissionManager.hasMicrophonePermission()) {
                        permissionManager.requestMicrophonePermission()
                        Toast.makeText(
                            this, R.string.permission_required, Toast.LENGTH_SHORT
                        ).show()
                        // Returning true on ACTION_DOWN is what makes the view receive the rest of
                        // the gesture, including ACTION_UP and ACTION_CANCEL.
                        return@setOnTouchListener true
                    }
                    try {
                        // The pressed look shrinks the button to 85% over 100 ms and swaps in the
                        // send background and stop icon; resetMicAppearance reverses it over 150
                        // ms.
                        v.animate()
                            .scaleX(0.85f).scaleY(0.85f)
                            .setDuration(100)
                            .start()
                        v.setBackgroundResource(R.drawable.bg_send_button)
                        btnMic.setImageResource(R.drawable.ic_stop)
                        // 句末不单独投递结果，松开后统一返回
                        speechManager.deliverOnSentenceEnd = false
                        // setDeliverOnSentenceEnd(false) is set again on every press, just before
                        // listening starts.
                        speechManager.startListening()
                    } catch (e: Exception) {
                        android.util.Log.e(TAG, "启动语音识别失败: ${e.message}")
                        resetMicAppearance()
                        Toast.makeText(
                            this, R.string.error_voice_start_failed, Toast.LENGTH_SHORT
                        ).show()
                    }
                    true
                }
                // CANCEL is handled like UP, so a parent stealing the gesture also ends the
                // recording.
                android.view.MotionEvent.ACTION_UP,
                android.view.MotionEvent.ACTION_CANCEL -> {
                    try {
                        speechManager.stopListening()
                    } catch (e: Exception) {
                        android.util.Log.e(TAG, "停止语音识别失败: ${e.message}")
                        // On a normal stop the look is reset later by onResults or onError; it is
                        // reset here only when stopping throws.
                        resetMicAppearance()
                    }
                    // Other actions, such as ACTION_MOVE, return false.
                    true
                }
                else -> false
            }
        }
    }

    /** 恢复麦克风按钮默认外观 */
    private fun resetMicAppearance() {
        btnMic.animate().scaleX(1f).scaleY(1f).setDuration(150).start()
        btnMic.setBackgroundResource(R.drawable.bg_help_input)
        btnMic.setImageResource(R.drawable.ic_mic)
    }

    /**
     * 配置 RecyclerView，实现滚动加载历史（反向分页）：
     * 用户向上滚动到接近顶部时加载更早的历史
     */
    private fun setupRecyclerView() {
        adapter = ChatAdapter()
        val layoutManager = LinearLayoutManager(this).apply {
            // Short conversations sit at the bottom of the list, next to the input, instead of at
            // the top.
            stackFromEnd = true // 消息从底部开始堆叠
        }
        recyclerMessages.layoutManager = layoutManager
        recyclerMessages.adapter = adapter

        // 滚动监听：向上滚动到顶部时加载更多历史
        recyclerMessages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // onScrolled runs for each scroll step, so a drag that stays near the top calls
            // loadOlderHistory many times. For example, dy = -12 with first visible position 1
            // loads; dy = 0 after a layout pass, or any downward scroll, does not.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // dy < 0 表示向上滚动
                if (dy < 0 && layoutManager.findFirstVisibleItemPosition() <= 1) {
                    viewModel.loadOlderHistory()
                }
            }
        })
    }

    /**
     * Each observer is bound to this activity's lifecycle and only delivers while it is at least
     * started.
     */
    private fun observeData() {
        // 消息列表：整体刷新
        viewModel.messages.observe(this) { messages ->
            adapter.submitList(messages)
            // 空态切换
            if (messages.isEmpty()) {
                // Only one of the welcome panel and the message list is visible at a time.
                welcomeContainer.visibility = View.VISIBLE
                recyclerMessages.visibility = View.GONE
            } else {
                welcomeContainer.visibility = View.GONE
                recyclerMessages.visibility = View.VISIBLE
            }
        }

        // 滚动到底部
        viewModel.scrollToBottom.observe(this) {
            // The target is taken from the adapter's current count, so it is the last submitted
            // message; with zero items nothing scrolls.
            val itemCount = adapter.itemCount
            if (itemCount > 0) {
                recyclerMessages.scrollToPosition(itemCount - 1)
            }
        }

        // 加载状态：显示进度条并禁用发送按钮
        viewModel.isLoading.observe(this) { loading ->
            progressLoading.visibility = if (loading) View.VISIBLE else View.GONE
            // While a request is pending the send button is disabled and the progress bar is
            // shown.
            btnSend.isEnabled = !loading
        }
    }

    /**
     * Whitespace-only input such as "   " trims to empty and returns without clearing the field.
     * Otherwise the trimmed text goes to the view model before the field is cleared.
     */
    private fun sendQuestion() {
        val text = editQuestion.text.toString().trim()
        if (text.isEmpty()) return

        viewModel.sendQuestion(text)
        editQuestion.text.clear()
    }

    override fun onResume() {
        super.onResume()
        // recreate runs onCreate again, which applies the newly chosen theme.
        if (themeManager.isThemeChanged()) {
            recreate()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each instance has its own recognizer, so it ends with the screen, recording or not.
        speechManager.destroy()
    }

    // ==================== 内部 Adapter 和 ViewHolder ====================

    /**
     * 聊天消息 Adapter：支持 AI 消息和用户消息两种视图类型
     */
    class ChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        companion object {
            const val VIEW_TYPE_USER = 0
            const val VIEW_TYPE_AI = 1
        }

        /**
         * The list reference is replaced on each submit; rows always show the latest list passed
         * in.
         */
        private var messages: List<ChatMessage> = emptyList()

        fun submitList(newMessages: List<ChatMessage>) {
            messages = newMessages
            // Every row is rebound on each submit because no diff is computed.
            notifyDataSetChanged()
        }

        override fun getItemViewType(position: Int): Int {
            // isUser true maps to type 0, and everything else maps to type 1.
            return if (messages[position].isUser) VIEW_TYPE_USER else VIEW_TYPE_AI
        }

        override fun getItemCount(): Int = messages.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // Any type other than VIEW_TYPE_USER falls through to the AI layout.
            return when (viewType) {
                VIEW_TYPE_USER -> {
                    val view = inflater.inflate(R.layout.item_chat_user, parent, false)
                    UserMessageViewHolder(view)
                }
                else -> {
                    val view = inflater.inflate(R.layout.item_chat_ai, parent, false)
                    AiMessageViewHolder(view)
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val message = messages[position]
            // A holder of any other type is left unbound.
            when (holder) {
                is UserMessageViewHolder -> holder.bind(message)
                is AiMessageViewHolder -> holder.bind(message)
            }
        }
    }

    /**
     * 用户消息 ViewHolder
     */
    class UserMessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The view lookup is done once per holder, not on every bind.
         */
        private val textMessage: TextView = view.findViewById(R.id.text_message)

        fun bind(message: ChatMessage) {
            textMessage.text = message.content
        }
    }

    /**
     * AI 消息 ViewHolder
     */
    class AiMessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val textMessage: TextView = view.findViewById(R.id.text_message)
        /**
         * Shown only when the message's inScope flag is false.
         */
        private val labelFeatureRequest: TextView = view.findViewById(R.id.label_feature_request)

        fun bind(message: ChatMessage) {
            textMessage.text = message.content
            // 非软件范围 → 显示"新功能请求"标签
            labelFeatureRequest.visibility =
                if (!message.inScope) View.VISIBLE else View.GONE
        }
    }
}
