/*
 * Decides which earlier reply a user action counts as a correction for, and passes each requestId
 * and signal pair to the injected reporter once while the pair stays in the dedup set. onTurn
 * keeps the last query context and records created items per request. The later edit, delete, undo
 * and list-opening calls look those up within their time windows. Every public method is
 * synchronized on the instance, so all state changes happen under one lock, and reporter runs
 * while that lock is held.
 */
package com.example.itemfinder.service

import android.os.SystemClock
import android.util.Log
import com.example.itemfinder.network.FeedbackReportDto
import com.example.itemfinder.network.NetworkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 实时对话「改正反馈」追踪器。
 *
 * 它只做"上报哪条回复、哪个信号"的判定，不碰网络细节——真正的上报由 [reporter] 注入。
 * 拆出 Android 无关的纯逻辑，便于单测覆盖全部信号与去重。
 *
 * 信号语义：
 * - [onTurn] 拿到新的一轮查询：若上一轮查询在 [QUERY_FOLLOWUP_WINDOW_MS] 内，且上一轮未找到或问的是同一物品，
 *   上报上一轮 requestId 为 requery；本轮更新命中刚录入物品的名称时，上报录入那轮为 edit。
 * - [onItemEdited]：编辑刚录入的物品上报 edit。
 * - [onItemDeleted]：删掉刚录入物品上报 delete。
 * - [onUndo]：撤销这一批录入上报 undo。
 * - [onListOpened]：查询回复后紧接着打开物品总列表上报 opened_list。
 *
 * 同一 requestId+signal 只上报一次。
 */
class ConversationFeedbackTracker(
    private val now: () -> Long,
    private val reporter: (requestId: String, signal: String) -> Unit
) {

    private data class QueryContext(
        val requestId: String,
        val itemName: String,
        val found: Boolean,
        val at: Long
    )

    private data class RecordEntry(
        val requestId: String,
        val itemName: String,
        val at: Long
    )

    /**
     * Holds only the latest query turn. It is null when the last non-stale turn was not a query,
     * had no requestId or failed, and then no requery or opened_list can follow.
     */
    private var lastQuery: QueryContext? = null
    /**
     * Maps an item id to the reply that created it. Entries older than RECORD_FEEDBACK_WINDOW_MS
     * are pruned lazily when onTurn, onItemEdited or onItemDeleted is called.
     */
    private val recordedItems = LinkedHashMap<String, RecordEntry>()
    /**
     * Pairs already reported, kept in insertion order so the oldest can be evicted first.
     */
    private val reported = LinkedHashSet<Pair<String, String>>()

    /**
     * 记录一轮已应用的回复。
     *
     * @param intentType 本轮意图类型，决定是否构成 requery 判定。
     * @param requestId 本轮回复的 requestId，缺失时不建立可上报的上下文。
     * @param createdItemIds 本轮录入的物品 id（供后续 edit/delete 关联到回复）。
     * @param createdItemNames 与 [createdItemIds] 按下标对应的物品名。
     * @param queriedItemName 本轮查询的物品名（用于 requery / 同物品再问 判定）。
     * @param queryFound 本轮查询是否找到。
     * @param queryFailed 本轮查询失败——失败不建立 requery 上下文。
     * @param updatedItemName 本轮更新命中的物品名（用于 edit 判定）。
     * @param stale 本轮结果已过时——不更新查询上下文。
     */
    @Synchronized
    fun onTurn(
        intentType: IntentRecognitionService.IntentType?,
        requestId: String?,
        createdItemIds: List<String> = emptyList(),
        createdItemNames: List<String> = emptyList(),
        queriedItemName: String? = null,
        queryFound: Boolean = false,
        queryFailed: Boolean = false,
        updatedItemName: String? = null,
        stale: Boolean = false
    ) {
        val t = now()
        pruneRecords(t)

        if (!stale) {
            // 本轮仍是查询且在时间窗内：上一轮查询判为 requery。
            if (intentType == IntentRecognitionService.IntentType.QUERY_LOCATION) {
                if (requestId.isNullOrBlank()) {
                    // 查询轮缺 requestId：无法建立可上报上下文，清上一轮避免误判 requery。
                    lastQuery = null
                } else {
                    val name = queriedItemName.orEmpty()
                    val prev = lastQuery
                    if (prev != null && t - prev.at <= QUERY_FOLLOWUP_WINDOW_MS) {
                        // If the previous query for a name was not found, any query within 60 s
                        // reports requery. If it was found, only another query for the same name
                        // does.
                        val sameItem = !prev.found || prev.itemName == name
                        if (sameItem) report(prev.requestId, "requery")
                    }
                    // A failed query leaves no context, so no later query or list opening can be
                    // blamed on it.
                    lastQuery = if (!queryFailed) QueryContext(requestId, name, queryFound, t) else null
                }
            } else {
                lastQuery = null
            }
        }

        // A turn without a requestId tracks no items. A repeated id is overwritten by the newest
        // request, and a missing name becomes an empty string.
        if (!requestId.isNullOrBlank()) {
            createdItemIds.forEachIndexed { i, id ->
                recordedItems[id] = RecordEntry(requestId, createdItemNames.getOrElse(i) { "" }, t)
            }
        }

        // 本轮更新了某个刚录入的物品：把 edit 记到录入它的那轮。
        if (!updatedItemName.isNullOrBlank()) {
            // Every tracked record with exactly that name reports edit against its own request.
            // Several matching items from one request still send a single report.
            recordedItems.values
                .filter { it.itemName == updatedItemName }
                .forEach { report(it.requestId, "edit") }
        }
    }

    /** 手动编辑录入物品 -> edit。 */
    @Synchronized
    fun onItemEdited(itemId: String) {
        pruneRecords(now())
        recordedItems[itemId]?.let { report(it.requestId, "edit") }
    }

    /** 删除刚录入物品 -> delete。 */
    @Synchronized
    fun onItemDeleted(itemId: String) {
        pruneRecords(now())
        // The record is removed, so a later edit or delete of the same id reports nothing.
        recordedItems.remove(itemId)?.let { report(it.requestId, "delete") }
    }

    /** 撤销这一批录入 -> undo。 */
    @Synchronized
    fun onUndo(requestId: String?, itemIds: List<String>) {
        // Records are dropped even when requestId is blank, and in that case no undo is sent.
        itemIds.forEach { recordedItems.remove(it) }
        requestId?.takeIf { it.isNotBlank() }?.let { report(it, "undo") }
    }

    /** 查询回复后打开物品总列表 -> opened_list。 */
    @Synchronized
    fun onListOpened() {
        val prev = lastQuery ?: return
        // The window is measured from the query itself, so opening the list 61 s after the query
        // sends nothing.
        if (now() - prev.at <= QUERY_FOLLOWUP_WINDOW_MS) report(prev.requestId, "opened_list")
    }

    private fun pruneRecords(t: Long) {
        recordedItems.entries.removeAll { (_, r) -> t - r.at > RECORD_FEEDBACK_WINDOW_MS }
    }

    private fun report(requestId: String, signal: String) {
        // add returns false for a pair already present, which stops a second report.
        if (!reported.add(requestId to signal)) return
        // At 201 entries the first-inserted pair is evicted, and after that the same pair could be
        // reported again.
        if (reported.size > MAX_REPORTED_KEYS) {
            val it = reported.iterator()
            it.next()
            it.remove()
        }
        reporter(requestId, signal)
    }

    companion object {
        private const val TAG = "FeedbackTracker"

        /** 查询结果 -> 后续触发判错动作的时间窗（requery / opened_list）。 */
        const val QUERY_FOLLOWUP_WINDOW_MS = 60_000L

        /** 录入物品的 edit/delete 判错时间窗。 */
        const val RECORD_FEEDBACK_WINDOW_MS = 600_000L

        private const val MAX_REPORTED_KEYS = 200

        /**
         * 共享实例：各处走同一个去重集合，同一 requestId+signal 只上报一次。
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        /**
         * elapsedRealtime is monotonic, so clock changes do not distort the windows. The reporter
         * only launches a coroutine, so no network work runs under the lock. SupervisorJob keeps
         * one failed upload from cancelling the others. A failure is only logged, and the pair
         * stays marked as reported.
         */
        val shared = ConversationFeedbackTracker(now = { SystemClock.elapsedRealtime() }, reporter = fun(requestId, signal) {
            scope.launch {
                try {
                    val resp = NetworkConfig.aiApiService.reportFeedback(
                        requestId, FeedbackReportDto(signal)
                    )
                    if (!resp.isSuccessful) {
                        Log.w(TAG, "反馈上报未成功：HTTP ${resp.code()}, signal=$signal")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "反馈上报异常：${e.message}, signal=$signal")
                }
            }
        })
    }
}
