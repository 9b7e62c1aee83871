/*
 * Runs a help chat: a question is shown at once as a user message, sent to the help service, and
 * followed by an answer or error message, all in one LiveData list the UI observes. Past
 * conversations load in pages. The first page fills the chat, above any question sent while it loads, and older pages are put in
 * front of the current messages. Record ids already shown are skipped. Every new message bumps a
 * counter that asks the UI to scroll down, and isLoadingHistory stops two history fetches from
 * running at once.
 */
package com.example.itemfinder.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.example.itemfinder.network.AiUsageRecordDto
import com.example.itemfinder.network.HelpApiService
import com.example.itemfinder.network.HelpRequestDto
import com.example.itemfinder.network.NetworkConfig
import kotlinx.coroutines.launch

/**
 * 帮助问答 ViewModel
 */
class HelpViewModel(application: Application) : AndroidViewModel(application) {

    private val TAG = "HelpViewModel"
    private val helpApiService: HelpApiService = NetworkConfig.helpApiService
    private val HISTORY_PAGE_SIZE = 20

    private val _messages = MutableLiveData<List<ChatMessage>>(emptyList())
    val messages: LiveData<List<ChatMessage>> = _messages

    private val _isLoading = MutableLiveData(false)
    val isLoading: LiveData<Boolean> = _isLoading

    private val _errorMessage = MutableLiveData<String?>()
    val errorMessage: LiveData<String?> = _errorMessage

    /** 递增即触发聊天区滚动到底 */
    private val _scrollToBottom = MutableLiveData(0)
    val scrollToBottom: LiveData<Int> = _scrollToBottom

    /**
     * Set at the start of each history coroutine and cleared in finally, so a failed or throwing
     * fetch never leaves it stuck at true.
     */
    private var isLoadingHistory = false
    /**
     * historyPage is the last page loaded successfully and historyPages is the page total reported
     * by the server; a failed fetch leaves both unchanged.
     */
    private var historyPage = 1
    private var historyPages = 0L
    /**
     * Set.add returns false for an id already present, which is how a record seen before is
     * dropped from a later page.
     */
    private val loadedRecordIds = mutableSetOf<String>()

    private fun requestScrollToBottom() {
        // Counts up by one per call (0, 1, 2, ...), so every request is a new value.
        _scrollToBottom.value = (_scrollToBottom.value ?: 0) + 1
    }

    /**
     * Before any load historyPages is 0, so this is false; with pages=3 it is true after page 1 or
     * 2 and false after page 3.
     */
    val hasMoreHistory: Boolean
        get() = historyPages > 0 && historyPage < historyPages

    fun sendQuestion(question: String) {
        // Blank input returns before anything is shown or sent.
        if (question.isBlank()) return

        val userMessage = ChatMessage(
            content = question,
            isUser = true
        )
        addMessage(userMessage)

        // Reset in finally, so loading ends after an answer, a business error, an HTTP error or an
        // exception alike.
        _isLoading.value = true
        _errorMessage.value = null

        viewModelScope.launch {
            try {
                val response = helpApiService.askHelp(HelpRequestDto(question))
                if (response.isSuccessful) {
                    val body = response.body()
                    // Only code 200 with non-null data counts as an answer; a null body or any
                    // other code becomes an error message using the server message or a default
                    // text.
                    if (body != null && body.code == 200 && body.data != null) {
                        val helpData = body.data
                        addMessage(
                            ChatMessage(
                                content = helpData.answer ?: "抱歉，无法获取回答。",
                                isUser = false,
                                inScope = helpData.inScope,
                                featureRequestId = helpData.featureRequestId
                            )
                        )
                    } else {
                        val msg = body?.message ?: "请求失败"
                        addMessage(
                            ChatMessage(content = "抱歉，$msg", isUser = false, isError = true)
                        )
                    }
                } else {
                    val errBody = response.errorBody()?.string()
                    Log.e(TAG, "帮助问答请求失败: ${response.code()} $errBody")
                    addMessage(
                        ChatMessage(
                            content = "抱歉，服务暂时不可用，请稍后再试。",
                            isUser = false,
                            isError = true
                        )
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "帮助问答异常: ${e.message}", e)
                addMessage(
                    ChatMessage(
                        content = "网络连接失败，请检查网络后重试。",
                        isUser = false,
                        isError = true
                    )
                )
            } finally {
                _isLoading.value = false
            }
        }
    }

    private fun addMessage(message: ChatMessage) {
        // Copies into a new list instead of changing the current one, so observers always get a
        // new list instance.
        val current = _messages.value?.toMutableList() ?: mutableListOf()
        current.add(message)
        _messages.value = current
        requestScrollToBottom()
    }

    fun loadHistory() {
        // Skips the load once any message exists, so calling it again does not add the history
        // twice.
        if (_messages.value?.isNotEmpty() == true) return
        if (isLoadingHistory) return
        viewModelScope.launch {
            isLoadingHistory = true
            try {
                fetchHistoryPage(page = 1, prepend = false)
            } finally {
                isLoadingHistory = false
            }
        }
    }

    /** 加载更旧的对话；返回是否发起了请求 */
    fun loadOlderHistory(): Boolean {
        // Returns false without launching while a fetch runs or no older page exists, so the
        // caller knows whether a request started.
        if (isLoadingHistory || !hasMoreHistory) return false
        viewModelScope.launch {
            isLoadingHistory = true
            try {
                fetchHistoryPage(page = historyPage + 1, prepend = true)
            } finally {
                isLoadingHistory = false
            }
        }
        return true
    }

    private suspend fun fetchHistoryPage(page: Int, prepend: Boolean) {
        try {
            val response = helpApiService.getHelpHistory(page, HISTORY_PAGE_SIZE)
            if (!response.isSuccessful) {
                Log.w(TAG, "加载帮助历史请求失败: ${response.code()}")
                return
            }
            val body = response.body()
            val pageData = body?.data
            if (body == null || body.code != 200 || pageData == null) {
                Log.w(TAG, "加载帮助历史业务失败: ${body?.message}")
                return
            }
            val records = pageData.records ?: emptyList()
            // The counters move before duplicates are filtered, so a page made only of seen
            // records still advances historyPage.
            historyPage = page
            historyPages = pageData.pages
            // 反转顺序并跳过已加载过的记录
            val ordered = records
                .asReversed()
                .filter { record ->
                    val id = record.id
                    // Records without an id always pass; a record with an id passes only the first
                    // time it is seen.
                    id == null || loadedRecordIds.add(id)
                }
            // Reversing the page puts its last record first, and each record expands in place into
            // its messages.
            val historyMessages = ordered.flatMap { recordToMessages(it) }
            if (historyMessages.isEmpty()) return
            val current = _messages.value ?: emptyList()
            // Older pages go above the current messages without scrolling. Page 1 also goes above
            // any messages sent while it loaded, and scrolls only when the chat was still empty.
            if (prepend || current.isNotEmpty()) {
                _messages.value = historyMessages + current
            } else {
                _messages.value = historyMessages
                requestScrollToBottom()
            }
        } catch (e: Exception) {
            // Failures are only logged; no error message reaches the UI.
            Log.w(TAG, "加载帮助历史异常: ${e.message}")
        }
    }

    /**
     * Gives zero, one or two messages. The input becomes a user message and the output a reply,
     * and each is skipped when null or blank. The reply is marked as an error when status is 0.
     */
    private fun recordToMessages(record: AiUsageRecordDto): List<ChatMessage> {
        val result = mutableListOf<ChatMessage>()
        record.inputText
            ?.takeIf { it.isNotBlank() }
            ?.let { result.add(ChatMessage(content = it, isUser = true)) }
        record.outputText
            ?.takeIf { it.isNotBlank() }
            ?.let {
                result.add(
                    ChatMessage(
                        content = it,
                        isUser = false,
                        isError = record.status == 0
                    )
                )
            }
        return result
    }

    fun clearMessages() {
        // Only the list is cleared: page counters and loadedRecordIds keep their values, so a
        // later loadHistory filters out records already seen.
        _messages.value = emptyList()
    }
}
