/*
 * Turns one streamed agent event, given as a type name plus a flat Gson JsonObject, into a typed
 * AgentEvent. The companion's parse switches on the type string and fills each subclass through
 * the str, bool and long helpers, which read only primitive fields and give null for anything
 * missing or of the wrong kind. need_confirm, final, fallback and direct use private builders that
 * drop malformed pieces rather than throw. isTerminal marks Final, Fallback, Direct and Error as
 * the closing events of a run.
 */
package com.example.itemfinder.network

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Agent 事件的解析结果。事件 data 是扁平 JSON 对象；下面只含用到的字段。
 */
sealed class AgentEvent {
    /** run 已开始。 */
    data class RunStarted(val runId: String, val mode: String?) : AgentEvent()
    /** 直答，携带意图结果。 */
    data class Direct(val intentResult: IntentResultResponse?) : AgentEvent()
    /** 思考中的提示文本。 */
    data class Thinking(val text: String) : AgentEvent()
    /** agent 发现任务较复杂时的自然语言转述。 */
    data class Escalated(val text: String) : AgentEvent()
    /** 进入某个工具。 */
    data class ToolStart(val tool: String, val displayText: String) : AgentEvent()
    /** 一个工具调用完成。 */
    data class ToolResult(val tool: String, val ok: Boolean, val displayText: String?) : AgentEvent()
    /** 需要用户确认下一步操作。 */
    data class NeedConfirm(
        val runId: String,
        val confirmId: String,
        val summary: String,
        val items: List<String>,
        val risk: String?,
        val timeoutSeconds: Long?,
    ) : AgentEvent()

    /** 降级结果，附原因和意图结果。 */
    data class Fallback(val reason: String?, val intentResult: IntentResultResponse?) : AgentEvent()

    /** 未识别的事件类型，或缺少必要字段的 need_confirm。 */
    data class Other(val type: String, val data: JsonObject) : AgentEvent()

    /** 终态：本次运行的最终结果。 */
    data class Final(
        val status: String?,
        val reply: String?,
        val requestId: String?,
        val undoToken: String?,
        val data: JsonObject,
        val writes: List<AgentWrite> = emptyList(),
        val suggestion: AgentSuggestion? = null,
    ) : AgentEvent()

    /** 心跳。 */
    data class Heartbeat(val elapsedMs: Long?) : AgentEvent()
    /** 终态错误（retryable 不为 true）。 */
    data class Error(val code: Int?, val message: String?) : AgentEvent()

    /** 是否为终态事件。 */
    val isTerminal: Boolean
        get() = this is Final || this is Fallback || this is Direct || this is Error

    companion object {
        /**
         * Shared default for escalated events whose text is missing or blank.
         */
        const val ESCALATED_TEXT = "这个有点复杂，我仔细处理一下"

        /**
         * Returns null only for an error whose retryable is true, and every unknown type becomes
         * Other, so no other event is lost. Missing ids become empty strings through orEmpty.
         * tool_result's ok is true only for a JSON boolean true; a string "true" reads as false.
         */
        internal fun parse(type: String, data: JsonObject, gson: Gson): AgentEvent? = when (type) {
            "run_started" -> RunStarted(data.str("runId").orEmpty(), data.str("mode"))
            "direct" -> Direct(intent(data, gson))
            "thinking" -> Thinking(data.str("text") ?: "正在理解…")
            "escalated" -> Escalated(data.str("text")?.takeIf { it.isNotBlank() } ?: ESCALATED_TEXT)
            "tool_start" -> ToolStart(data.str("tool").orEmpty(), data.str("displayText") ?: "正在处理…")
            "tool_result" -> ToolResult(
                data.str("tool").orEmpty(),
                data.bool("ok") == true,
                data.str("displayText"),
            )
            "need_confirm" -> needConfirm(data) ?: Other(type, data)
            "fallback" -> Fallback(data.str("reason"), intent(data, gson))
            "final" -> Final(
                data.str("status"),
                data.str("reply"),
                data.str("requestId"),
                data.str("undoToken"),
                data,
                writes(data),
                suggestion(data, gson),
            )
            "heartbeat" -> Heartbeat(data.long("elapsedMs"))
            // 可重试的错误不产生事件（返回 null）。
            "error" -> if (data.bool("retryable") == true) null else Error(data.long("code")?.toInt(), data.str("message"))
            else -> Other(type, data)
        }

        private fun needConfirm(data: JsonObject): NeedConfirm? {
            // runId and confirmId must both be non-blank; if either is missing, needConfirm
            // returns null and parse keeps the raw data as Other.
            val runId = data.str("runId")?.takeIf { it.isNotBlank() } ?: return null
            val confirmId = data.str("confirmId")?.takeIf { it.isNotBlank() } ?: return null
            // Keeps only non-blank primitive entries, so nested objects, arrays and JSON null are
            // skipped; a missing or non-array items field gives an empty list.
            val items = data.get("items")?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull { it.takeIf { element -> element.isJsonPrimitive }?.asString?.takeIf { text -> text.isNotBlank() } }
                .orEmpty()
            // A blank summary is built from items, e.g. ["a","b"] gives the prefix followed by
            // a、b; with no items a fixed prompt is used.
            val summary = data.str("summary")?.takeIf { it.isNotBlank() }
                ?: if (items.isEmpty()) "这一步需要你确认" else "要处理：${items.joinToString("、")}"
            return NeedConfirm(
                runId = runId,
                confirmId = confirmId,
                summary = summary,
                items = items,
                risk = data.str("risk"),
                timeoutSeconds = data.long("timeoutSeconds"),
            )
        }

        private fun writes(data: JsonObject): List<AgentWrite> {
            val array = data.get("writes")?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
            return array.mapNotNull { el ->
                val obj = el.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                // Non-object entries and entries without a non-blank itemId are dropped; op falls
                // back to an empty string and the other fields stay nullable.
                val itemId = obj.str("itemId")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                AgentWrite(
                    op = obj.str("op").orEmpty(),
                    itemId = itemId,
                    name = obj.str("name"),
                    location = obj.str("location"),
                    category = obj.str("category"),
                )
            }
        }

        private fun suggestion(data: JsonObject, gson: Gson): AgentSuggestion? {
            val obj = data.get("suggestion")?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
            // The label must be non-empty after trimming, and the intentResult must be valid; if
            // either fails, the whole suggestion is dropped.
            val label = obj.str("label")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            val intentResult = intent(obj, gson) ?: return null
            return AgentSuggestion(label, intentResult)
        }

        /**
         * Deserializes the nested intentResult object with gson. A RuntimeException from bad
         * content gives null, and a result whose type is null is discarded too.
         */
        private fun intent(data: JsonObject, gson: Gson): IntentResultResponse? = data.get("intentResult")
            ?.takeIf { it.isJsonObject }
            ?.let {
                try {
                    gson.fromJson(it, IntentResultResponse::class.java)
                } catch (e: RuntimeException) {
                    null
                }
            }
            ?.takeIf { it.type != null }

        /**
         * Objects, arrays and JSON null under a key read as absent.
         */
        internal fun JsonObject.prim(key: String): JsonElement? = get(key)?.takeIf { it.isJsonPrimitive }
        /**
         * Any primitive is accepted, so a number or boolean comes back as text, e.g. 42 reads as
         * "42".
         */
        internal fun JsonObject.str(key: String): String? = prim(key)?.asString
        /**
         * Only a real JSON boolean counts; other primitives give null.
         */
        internal fun JsonObject.bool(key: String): Boolean? = prim(key)?.asJsonPrimitive?.takeIf { it.isBoolean }?.asBoolean
        /**
         * Only numeric primitives are read, so a quoted "5" gives null, and asLong truncates a
         * fraction, e.g. 2.7 becomes 2.
         */
        internal fun JsonObject.long(key: String): Long? = prim(key)?.asJsonPrimitive?.takeIf { it.isNumber }?.asLong
    }
}
