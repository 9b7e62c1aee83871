/*
 * Talks to the agent backend over the shared OkHttp client. availability caches GET
 * agent/availability per signed-in user for the ttl the server gives. run posts a sentence to
 * agent/runs and turns the server-sent event stream into AgentEvents; a stream that drops before
 * any event arrives is opened once more. confirm, cancel and undo are JSON POSTs under
 * agent/runs/{id}/..., tagged with the caller's RequestSession so a request from an old session is
 * never sent.
 */
package com.example.itemfinder.network

import android.content.Context
import android.util.Log
import com.example.itemfinder.auth.AuthStateManager
import com.example.itemfinder.auth.RequestSession
import com.example.itemfinder.config.ServerConfig
import com.example.itemfinder.network.AgentEvent.Companion.long
import com.example.itemfinder.network.AgentEvent.Companion.str
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.sse.EventSources

/**
 * One process-wide instance, built lazily from the application context, serves every caller.
 * availability takes its fetch from AgentClientAvailability built over this client, and its owner
 * from AuthStateManager's current user id. run builds the request body; streamOnce then opens
 * frames, a callbackFlow over an OkHttp EventSource, turns each frame into an AgentEvent and
 * forwards it, with streamOnceError deciding what a failure becomes. confirm, cancel and undo
 * share postJson and judge replies with ok, which needs a 2xx status and an envelope code of 200.
 * Their results are mapped into ConfirmResult, a Boolean and UndoResult respectively.
 */
class AgentClient private constructor(private val context: Context) {

    /** 一帧 SSE 事件：事件类型与 data 原文。 */
    data class Frame(val type: String, val data: String)

    /** 一次 JSON POST 的回复：HTTP 状态码与响应体原文。 */
    data class Reply(val code: Int, val body: String)

    /** 事件流链路中断（网络故障、408/5xx），值得再试。 */
    class Dropped(cause: Throwable) : IOException("事件流中断: ${cause.message}", cause)

    sealed class ConfirmResult {
        object Sent : ConfirmResult()
        /** [unsent] 为 true 表示请求没有得到服务端回复（没送到）。 */
        data class Failed(val unsent: Boolean, val error: Throwable?) : ConfirmResult()
    }

    sealed class UndoResult {
        data class Done(val outcome: AgentUndoOutcome) : UndoResult()
        /** 服务端拒绝撤回（4xx），[message] 为服务端给出的原因。 */
        data class Rejected(val message: String) : UndoResult()
        data class Failed(val error: Throwable? = null) : UndoResult()
    }

    /**
     * Used by AgentEvent.parse for event payloads and by undo to map the reply data into
     * AgentUndoOutcome.
     */
    private val gson = Gson()

    /** 可用性缓存：按当前登录用户区分，ttl 取服务端给出的值。 */
    @get:JvmName("availability")
    val availability = AgentAvailabilityCache(
        fetch = AgentClientAvailability(this)::invoke,
        owner = { AuthStateManager.getInstance(context).getCurrentUserId() },
    )

    /**
     * Returns the same cache object as the availability property, not a new one.
     */
    fun getAvailability(): AgentAvailabilityCache = availability

    /** GET agent/availability；非 2xx、业务码非 200 或缺少 data 时抛 [IOException]。 */
    suspend fun fetchAvailability(): AgentAvailability {
        val request = Request.Builder().url(url("agent/availability")).get().build()
        val call = NetworkConfig.okHttpClient.newCall(request)
        // Turns OkHttp's callback-based enqueue into a suspend call; the call is handed to
        // AgentClientFetchAvailabilityCancel for the case where the coroutine is cancelled.
        val body = suspendCancellableCoroutine<String> { cont ->
            cont.invokeOnCancellation(AgentClientFetchAvailabilityCancel(call))
            call.enqueue(AgentClientFetchAvailabilityCallback(cont))
        }
        val root = parseObject(body) ?: throw IOException("agent 可用性响应无法解析")
        if (root.long("code") != 200L) throw IOException("agent 可用性业务码 ${root.str("code")}: ${root.str("message")}")
        val data = root.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
            ?: throw IOException("agent 可用性缺少 data")
        // Only primitive entries are kept and read as strings, so a number in modes becomes its
        // text, while nulls, objects and arrays are dropped; a missing or non-array modes gives an
        // empty list.
        val modes = data.get("modes")?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { it.takeIf { e -> e.isJsonPrimitive }?.asString }
            .orEmpty()
        return AgentAvailability(modes, data.str("default"), data.long("ttlSeconds")?.toInt())
    }

    /**
     * 发起一次 agent 运行（POST agent/runs），按到达顺序发出事件；可重试的错误事件被略过。
     * 还没收到任何事件就断开时重连一次，之后的中断以 [Dropped] 抛出。
     */
    fun run(
        text: String,
        mode: String?,
        sessionId: String?,
        retry: Boolean,
        retryOf: String?,
    ): Flow<AgentEvent> = flow {
        // Null mode, sessionId and retryOf are left out of the body, while retry is always sent.
        val body = JsonObject().apply {
            addProperty("text", text)
            mode?.let { addProperty("mode", it) }
            sessionId?.let { addProperty("sessionId", it) }
            addProperty("retry", retry)
            retryOf?.let { addProperty("retryOf", it) }
        }.toString()
        // Set by the first event that passes parsing; frames that AgentEvent.parse drops do not
        // count.
        var received = false
        val first = AgentClientRunForward(this)
        try {
            streamOnce(body) { event ->
                received = true
                first(event)
            }
        } catch (e: Dropped) {
            // Only a drop before any event reached the collector is retried. Once events have been
            // delivered, the Dropped goes to the caller. Errors other than Dropped are never
            // retried.
            if (received) throw e
            Log.w(TAG, "agent 事件流未建立即断开，重连一次: ${e.message}")
            // The second attempt posts the same body and has no catch, so a second drop goes
            // straight to the caller.
            streamOnce(body, AgentClientRunReconnectForward(this))
        }
    }

    /** 开一条事件流，把解析出的事件交给 [sink]；失败经 [streamOnceError] 分类后抛出。 */
    private suspend fun streamOnce(body: String, sink: suspend (AgentEvent) -> Unit) {
        val request = Request.Builder()
            .url(url("agent/runs"))
            .post(body.toRequestBody(JSON))
            .build()
        try {
            frames(request)
                .mapNotNull { frame ->
                    val data = parseObject(frame.data) ?: JsonObject()
                    // 无 event 行时取 data 里的 type
                    val type = frame.type.takeIf { it != "message" } ?: data.str("type") ?: frame.type
                    AgentEvent.parse(type, data, gson)
                }
                .collect(AgentClientStreamSink(sink))
        } catch (e: Throwable) {
            streamOnceError(e)
        }
    }

    private fun frames(request: Request): Flow<Frame> = callbackFlow {
        val source = EventSources.createFactory(NetworkConfig.okHttpClient)
            .newEventSource(request, AgentClientFrameListener(this))
        // awaitClose keeps the flow open until the collector stops or the channel closes, then
        // cancels the EventSource so the connection does not outlive its collector.
        awaitClose { source.cancel() }
    }

    /** 回答一次 need_confirm（POST agent/runs/{runId}/confirm）。 */
    suspend fun confirm(runId: String, confirmId: String, approve: Boolean, session: RequestSession?): ConfirmResult {
        val body = JsonObject().apply {
            addProperty("confirmId", confirmId)
            addProperty("approve", approve)
        }.toString()
        // An IOException means no reply arrived, so the result is marked unsent; a reply that
        // fails ok means the server answered, so unsent is false and the HTTP code is wrapped in
        // AgentHttpException. A 2xx with an envelope code other than 200 is reported the same way.
        val reply = try {
            postJson("agent/runs/${enc(runId)}/confirm", body, session)
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            return ConfirmResult.Failed(unsent = true, error = e)
        }
        return if (reply.ok()) ConfirmResult.Sent
        else ConfirmResult.Failed(unsent = false, error = AgentHttpException(reply.code))
    }

    suspend fun confirm(confirm: AgentEvent.NeedConfirm, approve: Boolean, session: RequestSession?): ConfirmResult =
        confirm(confirm.runId, confirm.confirmId, approve, session)

    /** 请求服务端终止运行（POST agent/runs/{runId}/cancel）；runId 为空时不发请求。 */
    suspend fun cancel(runId: String?, session: RequestSession?): Boolean {
        if (runId.isNullOrBlank()) return false
        // An IOException from postJson is not caught here and reaches the caller.
        return postJson("agent/runs/${enc(runId)}/cancel", "{}", session).ok()
    }

    /** 撤回一次运行的写入（POST agent/runs/{undoToken}/undo）。 */
    suspend fun undo(runId: String, session: RequestSession?): UndoResult {
        val reply = try {
            postJson("agent/runs/${enc(runId)}/undo", "{}", session)
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            return UndoResult.Failed(e)
        }
        // A successful reply needs a data object that Gson can map, and null names become an empty
        // list. A 4xx becomes Rejected with the server message or a fixed fallback. Anything else,
        // such as a 5xx or a 2xx whose envelope code is not 200, becomes Failed with the HTTP
        // code.
        val root = parseObject(reply.body)
        if (reply.ok()) {
            val data = root?.get("data")?.takeIf { it.isJsonObject }
            val outcome = data?.let { runCatching { gson.fromJson(it, AgentUndoOutcome::class.java) }.getOrNull() }
            return if (outcome != null) UndoResult.Done(outcome.copy(names = outcome.names.orEmpty()))
            else UndoResult.Failed(IOException("撤回结果缺失"))
        }
        if (reply.code in 400..499) {
            return UndoResult.Rejected(root?.str("message")?.takeIf { it.isNotBlank() } ?: "这次的改动无法撤回")
        }
        return UndoResult.Failed(AgentHttpException(reply.code))
    }

    /**
     * The session is attached as a tag keyed by the RequestSession class, where interceptors can
     * read it through Request.tag; a null session sets no tag.
     */
    private suspend fun postJson(path: String, json: String, session: RequestSession?): Reply {
        val request = Request.Builder()
            .url(url(path))
            .post(json.toRequestBody(JSON))
            .tag(RequestSession::class.java, session)
            .build()
        val call = NetworkConfig.okHttpClient.newCall(request)
        return suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation(AgentClientPostJsonCancel(call))
            call.enqueue(AgentClientPostJsonCallback(cont))
        }
    }

    /** 2xx 且信封 code 为 200。 */
    private fun Reply.ok(): Boolean = code in 200..299 && parseObject(body)?.long("code") == 200L

    /**
     * Malformed JSON and JSON that is not an object both give null, so callers never see a parse
     * exception.
     */
    private fun parseObject(text: String): JsonObject? =
        runCatching { JsonParser.parseString(text).takeIf { it.isJsonObject }?.asJsonObject }.getOrNull()

    /**
     * Plain concatenation, so BASE_URL must end with a slash; it is read on every call, so a
     * changed base address applies to the next request.
     */
    private fun url(path: String) = ServerConfig.BASE_URL + path

    /**
     * URLEncoder encodes for forms, turning a space into "+", which is rewritten to %20 for a path
     * segment: "a b/c" becomes "a%20b%2Fc".
     */
    private fun enc(segment: String) = java.net.URLEncoder.encode(segment, "UTF-8").replace("+", "%20")

    companion object {
        private const val TAG = "AgentClient"
        private val JSON = "application/json; charset=utf-8".toMediaType()

        // Volatile plus the second null check inside synchronized makes concurrent first callers
        // share one instance; holding applicationContext keeps any Activity from being retained.
        @Volatile
        private var instance: AgentClient? = null

        fun getInstance(context: Context): AgentClient =
            instance ?: synchronized(this) {
                instance ?: AgentClient(context.applicationContext).also { instance = it }
            }
    }
}
