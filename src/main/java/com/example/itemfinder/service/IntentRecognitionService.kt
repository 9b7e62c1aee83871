/*
 * Turns a user's sentence into an intent and then carries it out against the item repository,
 * returning a reply along with the ids, names and flags the screen needs for undo and for its
 * result heading. recognizeIntent tries the cloud recognizer first. On any non-cancellation exception it falls back
 * to keyword rules in recognizeIntentOffline and the extract helpers, marks the result degraded,
 * gives it a local UUID and reports that offline turn to the server. processUserInput and
 * processRecognizedIntent both lead into processIntent. processIntent dispatches on IntentType,
 * collects the outcome fields in local variables, turns failures into an ERROR outcome and
 * rethrows coroutine cancellation. The consult and chat endpoints supply free-text answers for
 * CONSULT_ITEMS and UNKNOWN, and each has a fixed reply to use when it fails.
 */
package com.example.itemfinder.service

import android.content.Context
import android.util.Log
import com.example.itemfinder.auth.AuthStateManager
import com.example.itemfinder.data.entity.Item
import com.example.itemfinder.data.repository.ItemRepository
import com.example.itemfinder.data.repository.ListQuery
import com.example.itemfinder.data.repository.NameLookup
import com.example.itemfinder.data.repository.UpdateLocationResult
import com.example.itemfinder.network.ChatQuestionDto
import com.example.itemfinder.network.IntentResultResponse
import com.example.itemfinder.network.NetworkConfig
import com.example.itemfinder.network.OfflineIntentReportDto
import com.example.itemfinder.ui.util.UserPreferencesManager
import com.example.itemfinder.util.VoiceTiming
import java.io.IOException
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 意图识别服务
 * 在线：上传文本到 AI 平台识别；网络异常时本地规则兜底，并回报离线轮次。
 *
 * 注意：[processRecognizedIntent] 仅处理服务端返回结果，不触发任何本地回退。
 */
class IntentRecognitionService(
    private val itemRepository: ItemRepository,
    private val context: Context
) {
    /**
     * The public constants let callers recognise the fixed fallback replies, and fromResponse is a
     * pure mapping that can be used without a service instance.
     */
    companion object {
        // 物品咨询失败时的固定回复
        const val CONSULT_FALLBACK_REPLY = "这次没能查到你的物品，稍后再问我一次？"

        const val DELETE_PENDING_PREFIX = "DELETE_PENDING:"

        // 借出状态值
        private const val STATUS_BORROWED = 2

        // 未知意图且离线降级时的固定回复
        const val UNKNOWN_FALLBACK_REPLY = "我没太听懂，换个说法再试试？比如「钥匙放在玄关了」"

        // 把云端识别结果转换为 IntentResult
        internal fun fromResponse(
            data: IntentResultResponse,
            text: String,
            storeUser: String,
            guessCategory: (String) -> String
        ): IntentResult {
            // Maps the wire type string onto the enum; any string not listed here becomes UNKNOWN,
            // so processIntent answers it through the recognizer's own answer or the chat fallback
            // instead of failing.
            val type = when (data.type) {
                "QUERY_CATEGORY" -> IntentType.QUERY_CATEGORY
                "RECORD_LOCATION" -> IntentType.RECORD_LOCATION
                "UPDATE_ITEM_STATE" -> IntentType.UPDATE_ITEM_STATE
                "QUERY_LOCATION" -> IntentType.QUERY_LOCATION
                "UPDATE_LOCATION" -> IntentType.UPDATE_LOCATION
                "DELETE_ITEM" -> IntentType.DELETE_ITEM
                "CONSULT_ITEMS" -> IntentType.CONSULT_ITEMS
                else -> IntentType.UNKNOWN
            }
            // Prefers the itemNames list, then wraps a non-empty single itemName into a
            // one-element list, and an empty list or empty string counts as absent; for example
            // itemNames = [] with itemName = "钥匙" yields ["钥匙"].
            val itemNames = data.itemNames?.takeIf { it.isNotEmpty() }
                ?: data.itemName?.takeIf { it.isNotEmpty() }?.let { listOf(it) }
                ?: emptyList()
            // itemName is always the first entry of itemNames, so the single and list fields never
            // disagree; it is empty only when no name was returned.
            val itemName = itemNames.firstOrNull() ?: ""
            // An empty or missing server category is replaced by guessCategory on the first name,
            // which yields "其他" for an empty name; entries are parsed only for RECORD_LOCATION and
            // dropped for every other type.
            return IntentResult(
                type = type,
                itemName = itemName,
                itemNames = itemNames,
                location = data.location ?: "",
                category = data.category?.takeIf { it.isNotEmpty() } ?: guessCategory(itemName),
                storeUser = storeUser,
                queryText = text,
                answer = data.answer,
                requestId = data.requestId,
                targetStatus = data.targetStatus,
                borrowedTo = data.borrowedTo,
                quantityDelta = data.quantityDelta,
                quantity = data.quantity,
                entries = if (type == IntentType.RECORD_LOCATION) RecordEntries.from(data.entries) else emptyList()
            )
        }
    }
    
    /**
     * Most log calls use this tag, but processIntent logs under the literal class name instead, so
     * filtering by one tag misses those lines.
     */
    private val TAG = "IntentRecognitionSvc"
    
    // 意图类型枚举
    enum class IntentType {
        /**
         * Constant names must match the wire strings handled in fromResponse, and
         * reportOfflineTurn sends type.name to the server, so renaming a constant changes both
         * mappings.
         */
        RECORD_LOCATION,    // 存放物品记录位置
        QUERY_LOCATION,     // 查询物品位置  
        UPDATE_LOCATION,    // 修改物品位置
        DELETE_ITEM,        // 删除物品
        QUERY_CATEGORY,     // 查询类别
        CONSULT_ITEMS,      // 物品咨询
        UPDATE_ITEM_STATE,  // 状态变化/归档/补货
        UNKNOWN             // 未知意图
    }
    
    /** 意图识别结果。entries 非空时表示多组"地点+物品们"批量记录。 */
    data class IntentResult(
        val type: IntentType,
        val itemName: String = "",
        val itemNames: List<String> = emptyList(),
        val location: String = "",
        val category: String = "",
        val description: String = "",
        val storeTime: Long = System.currentTimeMillis(),
        val storeUser: String = "",
        val queryText: String = "",
        // true = AI 平台不可达，走本地规则兜底
        val degraded: Boolean = false,
        // AI 生成的自然语言回答
        val answer: String? = null,
        // 识别轮次的 request_id；离线兜底时为本地生成的 UUID
        val requestId: String? = null,
        // 状态变化字段
        val targetStatus: Int? = null,
        val borrowedTo: String? = null,
        val quantityDelta: Int? = null,
        val quantity: Int? = null,
        val entries: List<RecordEntries.Group> = emptyList()
    )
    
    /** 一轮处理结果：界面展示与撤销所需信息一并返回。 */
    data class ProcessOutcome(
        val reply: String,
        val createdItemId: String? = null,
        // 本轮记录的全部 id
        val createdItemIds: List<String> = emptyList(),
        val createdItemName: String? = null,
        val createdItemNames: List<String> = emptyList(),
        val pendingDeleteName: String? = null,
        // 待删除对应的物品实体，与 pendingDeleteName 一同返回
        val pendingDeleteItem: Item? = null,
        val recordedLocation: String? = null,
        val recordedCategory: String? = null,
        val recordedQuantityNote: String? = null,
        // 本轮各物品的最终位置/分类
        val recordedPlaced: List<RecordEntries.Placed> = emptyList(),
        // 本轮并入已有记录的条目
        val mergedRecords: Map<String, RecordMergeUndo.Merge> = emptyMap(),
        // 产生本轮识别结果的 request_id
        val requestId: String? = null,
        // 本轮意图类型
        val intentType: IntentType? = null,
        // 查询位置类型的物品名，其它类型为 null
        val queriedItemName: String? = null,
        // 查询命中的首件物品 id
        val queriedItemId: String? = null,
        val queriedItems: List<Item> = emptyList(),
        // 查询是否命中
        val queryFound: Boolean = false,
        // 网络/服务类查询失败
        val queryFailed: Boolean = false,
        // 本轮更新命中的物品名，非更新类型为 null
        val updatedItemName: String? = null,
        // 结果页主标题的结构化状态（成功/未找到/出错）
        val heading: ResultHeading = ResultHeading.DONE
    )

    // 识别意图：在线优先，失败时降级到本地规则
    suspend fun recognizeIntent(text: String): IntentResult {
        // Any Exception from the online path other than cancellation, whether network, HTTP or
        // parsing, leads to the local rule fallback instead of reaching the caller.
        return try {
            // The online call is timed under the label "intent_llm", and the block's result is
            // passed through unchanged.
            val result = VoiceTiming.timed("intent_llm") { recognizeIntentOnline(text) }
            Log.d(TAG, "在线识别结果: $result")
            result
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The offline result gets degraded = true, which later makes processIntent prefix a
            // network warning, and a fresh random UUID so that the reported turn and the outcome
            // share one request id.
            Log.e(TAG, "在线意图识别失败，降级到本地识别: ${e.message}")
            // 离线兜底生成本地 UUID 作为 request_id，并补报服务端；补报失败不影响用户操作
            val result = recognizeIntentOffline(text).copy(
                degraded = true,
                requestId = UUID.randomUUID().toString()
            )
            // The report is awaited before the result is returned, so a slow report delays the
            // reply; its failure is swallowed inside reportOfflineTurn and never changes the
            // result.
            reportOfflineTurn(text, result)
            result
        }
    }

    /** 静默补报离线轮次，异常只记日志，不上抛（协程取消除外）。 */
    private suspend fun reportOfflineTurn(text: String, result: IntentResult) {
        // Every exception except cancellation from building or sending the report ends at the
        // warning log below, so this method never fails the user's turn.
        try {
            // A null requestId returns from the whole method before anything is sent, though
            // recognizeIntent always sets one. Empty names and a blank location are sent as null
            // so the server sees them as absent, and the status is always "recognized".
            NetworkConfig.aiApiService.reportOfflineIntent(
                OfflineIntentReportDto(
                    requestId = result.requestId ?: return,
                    rawText = text,
                    intentType = result.type.name,
                    extractedItems = result.itemNames.takeIf { it.isNotEmpty() },
                    extractedLocation = result.location.takeIf { it.isNotBlank() },
                    executedAction = "recognized"
                )
            )
            Log.d(TAG, "离线轮次已补报")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "离线轮次补报失败（不影响用户操作）: ${e.message}")
        }
    }

    /**
     * 识别在服务端进行：若服务端 AI 识别失败，将抛出 [IOException] 由调用方处理。
     *
     * Sends the user's text to the server-side recognizer on Dispatchers.IO and maps its reply to an
     * IntentResult, throwing IOException on any HTTP or business failure so the caller decides what
     * to do. It ends in fromResponse with getCurrentUser and guessCategory.
     */
    private suspend fun recognizeIntentOnline(text: String): IntentResult = withContext(Dispatchers.IO) {
        val response = NetworkConfig.aiApiService.recognizeIntent(text)
        // A non-2xx status fails before the body is read.
        if (!response.isSuccessful) {
            Log.e(TAG, "服务端AI识别请求失败，状态码: ${response.code()}")
            throw IOException("AI 识别请求失败: HTTP ${response.code()}")
        }
        val body = response.body()
        // HTTP success is not enough: a missing body, a code other than 200, or null data also
        // counts as failure. The message falls back to a default text when the body or its message
        // is null.
        if (body == null || body.code != 200 || body.data == null) {
            val msg = body?.message ?: "未知错误"
            Log.e(TAG, "服务端AI识别业务错误: code=${body?.code}, msg=$msg")
            throw IOException("AI 识别业务错误: $msg")
        }
        fromResponse(body.data, text, getCurrentUser(), ::guessCategory)
    }

    // 本地规则兜底（仅覆盖简单的"在哪/查询/放在X"句式）
    private fun recognizeIntentOffline(text: String): IntentResult {
        // lowercase only changes Latin letters, so the Chinese keywords match as typed. The rules
        // below are tried in order and the first match wins, so any sentence containing a query
        // word such as "找" becomes QUERY_LOCATION even when it also mentions moving or deleting.
        val lowerText = text.lowercase()
        
        return when {
            // 查询位置相关
            lowerText.contains("在哪") || lowerText.contains("在哪里") || 
            lowerText.contains("放哪了") || lowerText.contains("查询") ||
            lowerText.contains("找") || lowerText.contains("哪有") -> {
                // For "钥匙在哪", the indicator "在" is found at index 2 and the name becomes "钥匙".
                val itemName = extractItemName(lowerText)
                IntentResult(
                    type = IntentType.QUERY_LOCATION,
                    itemName = itemName,
                    queryText = text
                )
            }
            
            // 修改位置相关（物品名或新位置提取不到时继续按后续规则判断）
            (lowerText.contains("现在在") || lowerText.contains("移动到") || 
            lowerText.contains("搬到")) &&
            extractItemName(lowerText).isNotEmpty() && extractLocation(lowerText).isNotEmpty() -> {
                // The guard above already ran both extractions; both are pure functions of the
                // same text, so these calls give the same non-empty values. When either value is
                // empty, evaluation falls through to the delete, category and record rules.
                val itemName = extractItemName(lowerText)
                val newLocation = extractLocation(lowerText)
                IntentResult(
                    type = IntentType.UPDATE_LOCATION,
                    itemName = itemName,
                    location = newLocation,
                    queryText = text
                )
            }
            
            // 删除物品相关
            lowerText.contains("删除") || lowerText.contains("移除") -> {
                // The delete rule only names the item; any confirmation is handled later in
                // processIntent's DELETE_ITEM branch.
                val itemName = extractItemName(lowerText)
                IntentResult(
                    type = IntentType.DELETE_ITEM,
                    itemName = itemName,
                    queryText = text
                )
            }

            // 查询所有类别
            lowerText.contains("查看所有") || lowerText.contains("查询所有") || 
            lowerText.contains("所有的") -> {
                // Only the category is filled; item name, location and user stay at their
                // defaults, and an empty category is passed on as it is.
                val category = extractCategory(lowerText)
                IntentResult(
                    type = IntentType.QUERY_CATEGORY,
                    category = category
                )
            }
            
            // 存放物品记录相关
            else -> {
                // Only text that PendingLocation.looksLikeRecord accepts becomes RECORD_LOCATION.
                // Names are split from the text after stripRecordVerb, while the location is taken
                // from the full lowered text, and the current user is filled in only on this path.
                if (PendingLocation.looksLikeRecord(lowerText)) {
                    val itemNames = extractItemNames(PendingLocation.stripRecordVerb(lowerText))
                    val itemName = itemNames.firstOrNull() ?: ""
                    val location = extractLocation(lowerText)
                    val category = guessCategory(itemName)
                    val currentUser = getCurrentUser()
                    
                    IntentResult(
                        type = IntentType.RECORD_LOCATION,
                        itemName = itemName,
                        itemNames = itemNames,
                        location = location,
                        category = category,
                        storeUser = currentUser,
                        queryText = text
                    )
                } else {
                    // 不像记录句式：返回未知意图
                    IntentResult(type = IntentType.UNKNOWN, queryText = text)
                }
            }
        }
    }
    
    // 获取当前用户信息
    fun getCurrentUser(): String {
        // 优先级：用户昵称 > 认证用户 ID > 未登录用户
        val userPreferences = UserPreferencesManager(context)
        
        // A custom nickname outranks the signed-in user's id.
        if (userPreferences.hasCustomNickname()) {
            return userPreferences.nickname
        }
        // The shared AuthStateManager instance supplies the user id when no nickname is set.
        val authStateManager = AuthStateManager.getInstance(context)
        val authenticatedUserId = authStateManager.getUserId()
        // The fixed label stands in whenever there is neither a nickname nor a user id, so the
        // stored user is never null.
        return authenticatedUserId ?: "未登录用户"
    }

    // 提取物品名称
    private fun extractItemNames(text: String): List<String> {
        // 截取位置引导词之前的部分："钥匙、手机放在玄关" → "钥匙、手机"
        val locationWords = listOf("放在", "放到", "在")
        // head is cut at the first word of the list, in list order, that occurs after position 0.
        // A word at the very start is skipped because idx > 0, and only one cut is made.
        var head = text
        for (w in locationWords) {
            val idx = head.indexOf(w)
            if (idx > 0) {
                head = head.substring(0, idx).trim()
                break
            }
        }
        // Splits on 、，, 和 and whitespace and drops whole-word stop words; for example "钥匙、手机放在玄关"
        // is cut to "钥匙、手机" and gives ["钥匙", "手机"].
        val parts = head.split(Regex("[、，,和\\s]+"))
            .map { it.trim() }
            .filter { it.isNotEmpty() && !isStopWord(it) }
        // 分段后无有效物品名时回退到单个物品名提取
        if (parts.isNotEmpty()) return parts
        // Runs only when splitting left nothing, for example when the head was all stop words, and
        // it uses the full text rather than the cut head.
        val single = extractItemName(text)
        return if (single.isNotEmpty()) listOf(single) else emptyList()
    }

    /**
     * Returns the text before the first indicator found after index 0, trying them in list order,
     * so "钥匙放在玄关" gives "钥匙" through "放在" before the bare "在" is checked.
     */
    private fun extractItemName(text: String): String {
        // 简单的物品名称提取逻辑
        val locationIndicators = listOf("现在在", "放在", "放到", "在")
        
        for (indicator in locationIndicators) {
            val index = text.indexOf(indicator)
            if (index > 0) {
                return text.substring(0, index).trim()
            }
        }
        
        // 如果没有明显的分隔词，尝试提取"的"字结构中的物品名
        val possessiveIndicators = listOf("我的", "的")
        // With no location word, the name is taken after "我的" or "的" and ends at the earliest
        // separator; for example "删除我的钥匙" gives "钥匙", because "删除" lies before the search start
        // and so never counts as an end.
        for (indicator in possessiveIndicators) {
            val index = text.indexOf(indicator)
            if (index >= 0 && index + indicator.length < text.length) {
                val endIndex = listOf(" ", "，", "。", "、", "在", "放", "现在", "删除")
                    .mapNotNull { sep ->
                        val pos = text.indexOf(sep, index + indicator.length)
                        // The search starts after the indicator, so a match found here is always
                        // past it; an absent separator yields null and is ignored by minOrNull.
                        if (pos > 0) pos else null
                    }.minOrNull() ?: text.length
                
                val itemName = text.substring(index + indicator.length, endIndex).trim()
                if (itemName.isNotEmpty()) {
                    return itemName
                }
            }
        }
        
        // 最后的 fallback：取第一个长度不小于 2 的非停用词
        val words = text.split(" ", "，", "。", "、")
        for (word in words) {
            if (word.length >= 2 && !isStopWord(word)) {
                return word.trim()
            }
        }
        
        // An empty name means nothing usable was found; the query and record branches in
        // processIntent treat it as "not understood".
        return ""
    }
    
    // 提取位置信息
    private fun extractLocation(text: String): String {
        // "现在在" is tried first, then "在", and because "在" is also the last character of "放在", the
        // location still starts right after the full verb; for "钥匙放在玄关，明天拿", "在" is at index 3 and
        // "，" at 6, giving "玄关".
        val patterns = listOf("现在在", "在", "放在", "放到")
        
        for (pattern in patterns) {
            val index = text.indexOf(pattern)
            // At least one character must follow the pattern, otherwise the next pattern is tried.
            if (index >= 0 && index + pattern.length < text.length) {
                // 找到位置描述的结束点
                val endMarkers = listOf("，", "。", "、")
                var endIndex = text.length
                
                for (marker in endMarkers) {
                    val markerIndex = text.indexOf(marker, index + pattern.length)
                    // Keeps the earliest of the end markers after the pattern, so the location
                    // stops at the first comma, full stop or 、.
                    if (markerIndex > 0 && markerIndex < endIndex) {
                        endIndex = markerIndex
                    }
                }
                
                val location = text.substring(index + pattern.length, endIndex).trim()
                if (location.isNotEmpty()) {
                    return location
                }
            }
        }
        
        // An empty location is what makes the UPDATE_LOCATION guard fail, letting the rule order
        // fall through to the later rules.
        return ""
    }
    
    // 提取类别信息（例如：查看所有电子产品 -> 电子产品）
    private fun extractCategory(text: String): String {
        // 常见提法："查看所有电子产品"、"查询所有电子产品"、"所有的 电子产品"
        val indicators = listOf("所有的", "所有", "查看所有", "查询所有")
        // Indicators are tried in list order, so "所有" is normally the one that matches; "查看所有电子产品"
        // finds it at index 2 and returns "电子产品".
        for (ind in indicators) {
            val idx = text.indexOf(ind)
            if (idx >= 0 && idx + ind.length < text.length) {
                val rest = text.substring(idx + ind.length).trim()
                if (rest.isNotEmpty()) return rest
            }
        }
        // An empty category is not rejected here; processIntent queries the repository with it as
        // it is.
        return ""
    }
    
    // 根据物品名称猜测类别（按顺序取第一个命中的类别）
    fun guessCategory(itemName: String): String {
        // Branches are tested in order and the first substring hit decides, so "笔记本电脑" becomes
        // "文具" through "笔" before the electronics branch is reached; an empty or unmatched name
        // yields "其他".
        return when {
            itemName.contains("笔") || itemName.contains("本") || itemName.contains("纸") ||
            itemName.contains("尺") || itemName.contains("橡皮") || itemName.contains("笔记本") ||
            itemName.contains("文件夹") -> 
                "文具"
            itemName.contains("手机") || itemName.contains("电脑") || itemName.contains("平板") ||
            itemName.contains("充电器") || itemName.contains("耳机") || itemName.contains("相机") ||
            itemName.contains("电视") -> 
                "电子产品"
            itemName.contains("身份证") || itemName.contains("护照") || itemName.contains("驾照") ||
            itemName.contains("学生证") || itemName.contains("工作证") || itemName.contains("银行卡") ||
            itemName.contains("信用卡") -> 
                "证件"
            itemName.contains("衣服") || itemName.contains("裤子") || itemName.contains("鞋") ||
            itemName.contains("袜子") || itemName.contains("帽子") || itemName.contains("围巾") ||
            itemName.contains("手套") -> 
                "衣物"
            itemName.contains("锅") || itemName.contains("碗") || itemName.contains("筷子") ||
            itemName.contains("勺子") || itemName.contains("刀") || itemName.contains("叉") ||
            itemName.contains("杯子") -> 
                "厨房用品"
            itemName.contains("书") || itemName.contains("杂志") || itemName.contains("报纸") ||
            itemName.contains("小说") || itemName.contains("教材") || itemName.contains("字典") -> 
                "书籍"
            itemName.contains("扳手") || itemName.contains("螺丝刀") || itemName.contains("锤子") ||
            itemName.contains("钳子") || itemName.contains("尺子") || itemName.contains("胶带") -> 
                "工具"
            itemName.contains("药") || itemName.contains("药片") || itemName.contains("药水") ||
            itemName.contains("感冒药") || itemName.contains("消炎药") || itemName.contains("创可贴") -> 
                "药品"
            itemName.contains("戒指") || itemName.contains("项链") || itemName.contains("手链") ||
            itemName.contains("耳环") || itemName.contains("手表") || itemName.contains("胸针") -> 
                "珠宝首饰"
            else -> "其他"
        }
    }

    // 判断是否为停用词
    private fun isStopWord(word: String): Boolean {
        // Only exact whole-word matches count, so "我的" is not a stop word even though "我" is.
        val stopWords = listOf("的", "了", "在", "是", "我", "你", "他", "她", "它", "们", "和", "与", "或")
        return word in stopWords
    }
    
    // 处理意图识别结果并执行相应操作
    suspend fun processUserInput(userInput: String): ProcessOutcome = processIntent(userInput) { recognizeIntent(userInput) }

    // 处理已完成识别的结果，不再重复识别
    suspend fun processRecognizedIntent(userInput: String, recognized: IntentResultResponse): ProcessOutcome =
        processIntent(userInput) { fromResponse(recognized, userInput, getCurrentUser(), this::guessCategory) }

    // 意图处理主干：识别 → 按 type 分发到仓库/构建回复 → 组装 ProcessOutcome。
    // 网络/未预期异常统一兜底为 ERROR，协程取消继续上抛。
    private suspend fun processIntent(
        userInput: String,
        recognize: suspend () -> IntentResult
    ): ProcessOutcome {
        // Each branch sets only the fields that apply to it; everything else keeps these defaults,
        // and heading stays DONE unless a branch changes it.
        var createdItemId: String? = null
        var createdItemIds: List<String> = emptyList()
        var createdItemName: String? = null
        var createdItemNames: List<String> = emptyList()
        var pendingDeleteName: String? = null
        var pendingDeleteItem: Item? = null
        var recordedLocation: String? = null
        var recordedCategory: String? = null
        var recordedQuantityNote: String? = null
        var recordedPlaced: List<RecordEntries.Placed> = emptyList()
        var mergedRecords: Map<String, RecordMergeUndo.Merge> = emptyMap()
        var queriedItemId: String? = null
        var queriedItems: List<Item> = emptyList()
        var queryFound = false
        var queryFailed = false
        var updatedItemName: String? = null
        var heading = ResultHeading.DONE

        return try {
            // The recognize lambda either runs full recognition or, for processRecognizedIntent,
            // only maps an already received response, so the second path makes no recognition
            // request.
            val recognized = recognize()
            // Every branch of this when ends in the reply string, while the outcome fields are set
            // along the way as side effects.
            val reply = when (recognized.type) {
                IntentType.RECORD_LOCATION -> {
                    // 多组识别：每组「地点+物品们」逐一写入
                    if (recognized.entries.isNotEmpty()) {
                        // ids, placed and failed grow together across all groups; mergedAll keeps
                        // insertion order so merges can be undone in the order they happened.
                        val ids = ArrayList<String>()
                        val placed = ArrayList<RecordEntries.Placed>()
                        val failed = ArrayList<String>()
                        val mergedAll = LinkedHashMap<String, RecordMergeUndo.Merge>()
                        for (group in recognized.entries) {
                            // A group without a category guesses one from its first name, and that
                            // category is used for every name in the group.
                            val groupCategory = group.category.ifEmpty { guessCategory(group.names.first()) }
                            for (name in group.names) {
                                // An empty id means the write failed. When the repository merges
                                // into an existing record, the merged id is handed to
                                // RecordMergeUndo.collect together with mergedAll and the ids
                                // gathered so far.
                                val id = itemRepository.recordItemLocation(name, group.location, groupCategory, recognized.description, onMerged = { mid -> RecordMergeUndo.collect(mid, mergedAll, ids) })
                                if (id.isNotEmpty()) {
                                    // 按本轮已记录的条目计算该物品的最终位置
                                    val placedLocation = RecordEntries.placeSame(id, group.location, ids, placed)
                                    ids.add(id)
                                    placed.add(RecordEntries.Placed(name, placedLocation, groupCategory))
                                } else {
                                    failed.add(name)
                                }
                            }
                        }
                        // The turn counts as an error only when every name failed; partial
                        // failures are passed to RecordEntries.reply as the failed list.
                        if (ids.isEmpty()) {
                            heading = ResultHeading.ERROR
                            "物品存储失败，请检查网络连接后重试"
                        } else {
                            // The single-item fields mirror the first successfully placed entry,
                            // so callers that read only one item still see consistent name,
                            // location and category.
                            createdItemId = ids.first()
                            createdItemName = placed.first().name
                            createdItemNames = placed.map { it.name }
                            recordedLocation = placed.first().location
                            recordedCategory = placed.first().category
                            recordedPlaced = placed
                            mergedRecords = mergedAll
                            createdItemIds = ids
                            RecordEntries.reply(placed, failed)
                        }
                    } else {
                    // Falls back to the single itemName when the list is empty, as happens for
                    // locally recognized or older responses.
                    val names = recognized.itemNames.ifEmpty {
                        if (recognized.itemName.isNotEmpty()) listOf(recognized.itemName) else emptyList<String>()
                    }
                    // pending is decided from the location value alone and only changes which
                    // reply text is built below.
                    val pending = PendingLocation.isPending(recognized.location)
                    // With no names, nothing is written and the heading is NONE instead of ERROR.
                    if (names.isEmpty()) {
                        heading = ResultHeading.NONE
                        "抱歉，我没有理解您要存储的物品，请重新描述"
                    } else {
                    val category = recognized.category.ifEmpty { guessCategory(names.first()) }
                    Log.d("IntentRecognitionService","processUserInput category: $category, names: $names")
                    // Duplicates are removed first, so "钥匙、钥匙" writes only one record, and the
                    // quantities below are worked out per distinct name.
                    val distinctNames = names.distinct()
                    val ids = ArrayList<String>()
                    val recordedNames = ArrayList<String>()
                    val failed = ArrayList<String>()
                    // Both quantity values depend on how many distinct names share the sentence,
                    // so a count spoken for one item is not simply applied to several.
                    val createQuantity = RecordQuantity.forCreate(recognized.quantity, distinctNames.size)
                    val mergeDelta = RecordQuantity.forMerge(recognized.quantityDelta, distinctNames.size)
                    // 并入已有记录后的数量，由仓库回调给出
                    var mergedQuantity: Int? = null
                    // Kept separate from ids so that records merged into existing items can be
                    // undone differently from newly created ones.
                    val mergedAll = LinkedHashMap<String, RecordMergeUndo.Merge>()
                    for (name in distinctNames) {
                        val id = itemRepository.recordItemLocation(
                            name, recognized.location, category, recognized.description,
                            quantity = createQuantity,
                            restockDelta = mergeDelta,
                            onRestocked = { q -> mergedQuantity = q },
                            onMerged = { mid -> RecordMergeUndo.collect(mid, mergedAll, ids) }
                        )
                        if (id.isNotEmpty()) {
                            ids.add(id)
                            recordedNames.add(name)
                        } else {
                            failed.add(name)
                        }
                    }
                    // As in the multi-group path, only a complete failure sets ERROR; the names
                    // that failed are listed in the reply below.
                    if (ids.isEmpty()) {
                        heading = ResultHeading.ERROR
                        "物品存储失败，请检查网络连接后重试"
                    } else {
                        createdItemId = ids.first()
                        createdItemName = recordedNames.first()
                        createdItemIds = ids
                        createdItemNames = recordedNames
                        mergedRecords = mergedAll
                        recordedLocation = recognized.location
                        recordedCategory = category
                        val merged = mergedQuantity
                        // The restock wording is used only when a delta was given and the
                        // repository reported the merged total; otherwise the normal record reply
                        // follows.
                        if (mergeDelta != null && merged != null) {
                            recordedQuantityNote = RecordQuantity.cardNote(mergeDelta, merged)
                            RecordQuantity.restockReply(recordedNames.first(), recognized.location, mergeDelta, merged)
                        } else if (!pending) {
                            // A single item gets the full record card, while several items get a
                            // one-line summary; failed names are appended in both cases.
                            val r = if (recordedNames.size == 1) {
                                formatItemRecordResult(recordedNames.first(), recognized.location, category, recognized.description, recognized.storeTime, recognized.storeUser)
                            } else {
                                "已记下 ${recordedNames.size} 件：" + recordedNames.joinToString("、") + " → " + recognized.location
                            }
                            if (failed.isNotEmpty()) r + "\n以下物品记录失败，请重试：" + failed.joinToString("、") else r
                        } else {
                            // A pending location uses the dedicated wording and still appends any
                            // failed names.
                            val r = PendingLocation.recordedReply(recordedNames)
                            if (failed.isNotEmpty()) r + "\n以下物品记录失败，请重试：" + failed.joinToString("、") else r
                        }
                    }
                    }
                    } // 单组分支结束
                }

                // An empty item name never reaches the repository; it produces the "not
                // understood" reply with a NONE heading.
                IntentType.QUERY_LOCATION -> {
                    if (recognized.itemName.isNotEmpty()) {
                        val result = itemRepository.lookupItemsByName(recognized.itemName)
                        // A non-Ok result is treated as an empty list here; whether it counts as a
                        // failure is checked on the line below.
                        val items = (result as? ListQuery.Result.Ok)?.items ?: emptyList()
                        // The heading is derived from two flags, failure and hits, so a network
                        // failure and a true miss show different titles.
                        heading = ResultHeading.forQuery(result is ListQuery.Result.Failed, items.isNotEmpty())
                        if (result is ListQuery.Result.Failed) {
                            queryFailed = true
                            "查询失败，请检查网络连接后重试"
                        } else if (items.isNotEmpty()) {
                            // The first hit's id is exposed separately for screens that jump to a
                            // single item, while the full list is kept as well.
                            queriedItemId = items.first().id
                            queriedItems = items
                            queryFound = true
                            formatItemQueryResults(items)
                        } else {
                            "抱歉，我不知道 ${recognized.itemName} 在哪里"
                        }
                    } else {
                        heading = ResultHeading.NONE
                        "抱歉，我没有理解您要查询的物品，请重新描述"
                    }
                }

                IntentType.UPDATE_LOCATION -> {
                    // The when is exhaustive over the three results, so adding a new
                    // UpdateLocationResult value makes this branch fail to compile until it is
                    // handled.
                    when (itemRepository.updateItemLocation(recognized.itemName, recognized.location)) {
                        UpdateLocationResult.SUCCESS -> {
                            updatedItemName = recognized.itemName
                            "已更新：${recognized.itemName} 现在在 ${recognized.location}"
                        }
                        UpdateLocationResult.NOT_FOUND -> {
                            heading = ResultHeading.NOT_FOUND
                            "抱歉，找不到 ${recognized.itemName} 的记录"
                        }
                        UpdateLocationResult.FAILED -> {
                            heading = ResultHeading.ERROR
                            "更新失败，请检查网络连接后重试"
                        }
                    }
                }

                IntentType.UPDATE_ITEM_STATE -> {
                    // Unknown means the lookup itself could not finish and is shown as an error,
                    // while a missing Found item is shown as a miss.
                    val hit = itemRepository.lookupItemByName(recognized.itemName)
                    val item = (hit as? NameLookup.Result.Found)?.item
                    if (hit is NameLookup.Result.Unknown) {
                        heading = ResultHeading.ERROR
                        "查询失败，请检查网络连接后重试"
                    } else if (item == null) {
                        heading = ResultHeading.NOT_FOUND
                        "抱歉，没有找到「${recognized.itemName}」的记录，要新记一件吗？"
                    } else {
                        // A missing target status keeps the item's current status, so a pure
                        // quantity change such as a restock leaves the status alone.
                        val target = recognized.targetStatus ?: item.status
                        val borrowTarget = target == STATUS_BORROWED
                        // The repository receives the quantity delta and a transform that builds
                        // the updated copy from the base item; it returns whether the write
                        // succeeded.
                        val ok = itemRepository.updateRestocking(item, recognized.quantityDelta) { base ->
                            val qty = recognized.quantityDelta?.let { ((base.quantity ?: RecordQuantity.EMPTY_AS) + it).coerceAtLeast(0) }
                            base.copy(
                                status = target,
                                quantity = qty ?: base.quantity,
                                // 借出时带上借用人；其它状态清空
                                borrowedTo = if (borrowTarget) recognized.borrowedTo?.trim().orEmpty().ifBlank { base.borrowedTo.orEmpty() } else "",
                                borrowedAt = if (borrowTarget) base.borrowedAt.orEmpty().ifBlank { LocalDate.now().toString() } else ""
                            )
                        }
                        // The reply is built from the item's stored name instead of the spoken
                        // one, so it shows the record that was actually changed.
                        if (ok) {
                            updatedItemName = item.name
                            buildStateChangeReply(item.name, target, recognized)
                        } else {
                            heading = ResultHeading.ERROR
                            "更新失败，请检查网络连接后重试"
                        }
                    }
                }

                IntentType.DELETE_ITEM -> {
                    // No deletion happens in this branch; it only passes on the lookup's pending
                    // name, item, heading and reply so a later confirmation step can act on them.
                    val lookup = PendingDeleteLookup.resolveLookup(recognized.itemName) { itemRepository.lookupItemByName(it) }
                    pendingDeleteName = lookup.pendingDeleteName
                    pendingDeleteItem = lookup.item
                    heading = lookup.heading
                    lookup.reply
                }
                
                IntentType.QUERY_CATEGORY -> {
                    // Uses the category exactly as recognized, even when it is empty.
                    val result = itemRepository.lookupItemsByCategory(recognized.category)
                    val items = (result as? ListQuery.Result.Ok)?.items ?: emptyList()
                    heading = ResultHeading.forQuery(result is ListQuery.Result.Failed, items.isNotEmpty())
                    if (result is ListQuery.Result.Failed) {
                        queryFailed = true
                        "查询失败，请检查网络连接后重试"
                    } else if (items.isNotEmpty()) {
                        formatCategoryQueryResults(recognized.category, items)
                    } else {
                        "${recognized.category} 类别下没有物品"
                    }
                }

                // 物品咨询：直出 AI 自然语言回答（失败兜底固定文案）
                IntentType.CONSULT_ITEMS -> {
                    // Consult answers always use a NONE heading, whether the AI answered or the
                    // fixed fallback was used.
                    heading = ResultHeading.NONE
                    consultItemsOrFallback(userInput)
                }

                IntentType.UNKNOWN -> {
                    heading = ResultHeading.NONE
                    // 离线降级 → 固定引导文案；
                    // 否则优先用识别结果自带的 answer，没有时再请求 chat 兜底
                    if (recognized.degraded) UNKNOWN_FALLBACK_REPLY else recognized.answer?.takeIf { it.isNotBlank() } ?: askChatOrFallback(userInput)
                }
            }
            // Degraded turns get the network warning prefixed, except when a delete is waiting for
            // confirmation; for example a degraded query reply "查询结果…" becomes the warning, a
            // blank line, then the reply.
            ProcessOutcome(
                reply = if (recognized.degraded && pendingDeleteName == null) "⚠️ 当前网络不佳，已使用离线识别（结果可能不准）\n\n$reply" else reply,
                createdItemId = createdItemId,
                createdItemIds = createdItemIds,
                createdItemName = createdItemName,
                createdItemNames = createdItemNames,
                pendingDeleteName = pendingDeleteName,
                pendingDeleteItem = pendingDeleteItem,
                recordedLocation = recordedLocation,
                recordedCategory = recordedCategory,
                recordedQuantityNote = recordedQuantityNote,
                recordedPlaced = recordedPlaced,
                mergedRecords = mergedRecords,
                requestId = recognized.requestId,
                intentType = recognized.type,
                queriedItemName = recognized.itemName.takeIf { recognized.type == IntentType.QUERY_LOCATION },
                queriedItemId = queriedItemId,
                queriedItems = queriedItems,
                queryFound = queryFound,
                queryFailed = queryFailed,
                updatedItemName = updatedItemName,
                heading = heading
            )
        } catch (e: CancellationException) {
            // 协程取消必须透传，不能被当作出错展示。
            // CancellationException 也是 Exception，因此须排在下面的捕获之前。
            throw e
        } catch (e: Exception) {
            // Any other failure replaces the whole outcome with a generic error, which drops every
            // id and request id collected so far.
            Log.e("IntentRecognitionService", "Error processing user input: ${e.message}")
            // The fallback outcome carries only the reply and the ERROR heading; every other field
            // keeps its default.
            ProcessOutcome(reply = "抱歉，我遇到了一个错误，请稍后再试", heading = ResultHeading.ERROR)
        }
    }

    // 状态变化后的回复文案
    private fun buildStateChangeReply(name: String, newStatus: Int, result: IntentResult): String {
        // A quantity delta takes precedence over status wording; for example a delta of -2 reads
        // as decreased by 2 using abs(delta).
        result.quantityDelta?.let { delta ->
            return "$name 数量已${if (delta > 0) "增加" else "减少"} ${abs(delta)}"
        }
        // The numeric statuses match the ones set in UPDATE_ITEM_STATE; status 2 names the
        // borrower when one was given, and any unlisted value gets a generic updated message.
        return when (newStatus) {
            1 -> "$name 已标记为正常（已归还）"
            STATUS_BORROWED -> result.borrowedTo?.trim()?.takeIf { it.isNotBlank() }?.let { "$name 已标记为借给 $it" }
                ?: "$name 已标记为借出"
            3 -> "$name 已标记为丢失"
            4 -> "$name 已标记为损坏"
            5 -> "$name 已标记为用完"
            6 -> "$name 已归档"
            else -> "$name 状态已更新"
        }
    }

    // 物品咨询，失败时返回固定文案
    private suspend fun consultItemsOrFallback(userInput: String): String {
        return try {
            // Sends the raw user input, not the recognized fields, so the server reads the
            // question itself.
            val response = NetworkConfig.aiApiService.consultItems(ChatQuestionDto(userInput))
            val body = response.body()
            val data = body?.data
            val answer = data?.answer
            // An answer is accepted only when the HTTP call succeeded, data exists and the answer
            // is not blank; anything else gives the fixed consult fallback.
            if (response.isSuccessful && data != null && !answer.isNullOrBlank()) {
                withConsultBasis(answer, data.itemCount, data.truncated)
            } else {
                Log.w(TAG, "物品咨询失败：HTTP ${response.code()}, ${body?.message}")
                CONSULT_FALLBACK_REPLY
            }
        } catch (e: Exception) {
            Log.e(TAG, "物品咨询异常：${e.message}", e)
            CONSULT_FALLBACK_REPLY
        }
    }

    // 在回答前注明所依据的物品数量
    private fun withConsultBasis(answer: String, itemCount: Int, truncated: Boolean): String {
        // A count of zero or less adds no basis note. With a count of 50 and truncated = true, the
        // answer is prefixed with "仅基于前 50 件物品"; without truncation it says "基于你的 50 件物品".
        if (itemCount <= 0) {
            return answer
        }
        if (truncated) {
            return "（仅基于前 $itemCount 件物品）\n$answer"
        }
        return "（基于你的 $itemCount 件物品）\n$answer"
    }

    // chat 兜底回复，失败时返回固定引导文案
    private suspend fun askChatOrFallback(userInput: String): String {
        return try {
            // Used only for UNKNOWN turns that were not degraded and had no usable answer from the
            // recognizer.
            val response = NetworkConfig.aiApiService.chat(ChatQuestionDto(userInput))
            val body = response.body()
            val answer = body?.data?.answer
            // Requires a successful response and a non-blank answer; HTTP errors and exceptions
            // both end in UNKNOWN_FALLBACK_REPLY.
            if (response.isSuccessful && !answer.isNullOrBlank()) {
                answer
            } else {
                Log.w(TAG, "chat 兜底失败：HTTP ${response.code()}, ${body?.message}")
                UNKNOWN_FALLBACK_REPLY
            }
        } catch (e: Exception) {
            Log.e(TAG, "chat 兜底异常：${e.message}", e)
            UNKNOWN_FALLBACK_REPLY
        }
    }
    
    // 格式化物品记录结果
    private fun formatItemRecordResult(
        itemName: String,
        location: String,
        category: String,
        description: String?,
        storeTime: Long,
        storeUser: String
    ): String {
        // Builds the detailed card used when exactly one item was recorded; the description line
        // appears only when the description is non-empty.
        val result = StringBuilder()
        result.append("物品记录成功\n")
        result.append("━━━━━━━━━━━━━━━━\n")
        result.append("物品名称：$itemName\n")
        result.append("存放位置：$location\n")
        result.append("物品类别：$category\n")
        if (!description.isNullOrEmpty()) {
            result.append("物品描述：$description\n")
        }
        // The store time is the value set on IntentResult, which defaults to the moment the result
        // was created, not the moment the write finished.
        result.append("存储时间：${formatTime(storeTime)}\n")
        result.append("存储人员：$storeUser\n")
        return result.toString()
    }
    
    // 格式化物品查询结果
    private fun formatItemQueryResults(items: List<Item>): String {
        val result = StringBuilder()
        // One hit shows a full card, while several hits show a numbered short list without
        // descriptions or users.
        if (items.size == 1) {
            val item = items[0]
            result.append("查询结果\n")
            result.append("━━━━━━━━━━━━━━━━\n")
            result.append("物品名称：${item.name}\n")
            result.append("存放位置：${queryLocation(item.location)}\n")
            result.append("物品类别：${item.category}\n")
            if (item.description.isNotEmpty()) {
                result.append("物品描述：${item.description}\n")
            }
            // createTime is printed as the item stores it, unlike the record card, which formats
            // its timestamp through formatTime.
            result.append("存储时间：${item.createTime}\n")
            result.append("存储人员：${item.createBy}\n")
        } else {
            result.append("查询结果（共找到 ${items.size} 条记录）\n")
            result.append("━━━━━━━━━━━━━━━━━━━━━━━━━━\n")
            items.forEachIndexed { index, item ->
                result.append("\n${index + 1}. ${item.name}\n")
                result.append("   位置：${queryLocation(item.location)}\n")
                result.append("   类别：${item.category}\n")
                result.append("   时间：${item.createTime}\n")
            }
        }
        return result.toString()
    }
    
    /**
     * Lists each item with its readable location, numbered from 1.
     */
    private fun formatCategoryQueryResults(category: String, items: List<Item>): String {
        val result = StringBuilder("$category 类别物品（共 ${items.size} 件）\n")
        result.append("━━━━━━━━━━━━━━━━━━━━━━━━\n")
        items.forEachIndexed { index, item ->
            result.append("${index + 1}. ${item.name} -> ${queryLocation(item.location)}\n")
        }
        return result.toString()
    }

    /** 把内部待定位置转换为用户可读文本，其余位置去掉首尾空白。 */
    private fun queryLocation(location: String?): String {
        // Pending location values are shown as the placeholder text instead of the internal value.
        if (PendingLocation.isPending(location)) {
            return "还没记位置"
        }
        // Non-pending locations are printed with surrounding whitespace trimmed.
        return location!!.trim()
    }

    private fun formatTime(timestamp: Long): String {
        // Formats in the device's default time zone and locale, for example "2024-01-02 08:30:00";
        // a new formatter is built on each call.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }
}
