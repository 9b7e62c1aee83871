/*
 * Stand-in for the app backend's agent service, written for this project, on the paths
 * network/AgentClient names: availability (the store's modes, auto and solo), a run as a
 * server-sent event stream (run_started, thinking, tool_start/tool_result, then direct, fallback
 * or final; need_confirm with heartbeats before a delete), confirm, cancel and undo. The sentence
 * is read by the same rule parser as ai/intent. In auto mode a simple sentence is handed back
 * (direct) for the app to carry out; in solo mode, on a retry, or for a sentence with several
 * items, the server does the writes itself and keeps snapshots so that undo can take them back.
 */
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.io.IOException
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

private val WRITES = setOf("RECORD_LOCATION", "UPDATE_LOCATION", "UPDATE_ITEM_STATE", "DELETE_ITEM")
private const val CONFIRM_SECONDS = 30L
private const val HEARTBEAT_MILLIS = 5_000L

class PendingConfirm(val confirmId: String, val answer: CompletableFuture<Boolean> = CompletableFuture())

/** One write of a run: the item before it (null for a create) and right after it. */
class WriteRecord(val op: String, val itemId: String, val before: Item?, val after: Item?)

class AgentRun(val id: String, val userId: String) {
    @Volatile var cancelled = false
    @Volatile var pending: PendingConfirm? = null
    val writes = ArrayList<WriteRecord>()
    var undone = false
}

/** One event per block: event, a one-line JSON data object that also carries its type, a blank line. */
private class EventStream(private val ex: HttpExchange, private val gson: Gson) {
    private var seq = 0
    fun send(type: String, vararg fields: Pair<String, Any?>) {
        val data = linkedMapOf<String, Any?>("type" to type).apply { putAll(fields) }
        ex.responseBody.write("id: ${++seq}\nevent: $type\ndata: ${gson.toJson(data)}\n\n".toByteArray(Charsets.UTF_8))
        ex.responseBody.flush()
    }
}

private class RunContext(val store: Store, val events: EventStream, val run: AgentRun, val parsed: Parsed) {
    val uid get() = run.userId
    val missing = ArrayList<String>()
    var declined = false

    /** Applies [change] to [existing]'s fields (or to a new item) under the store lock and records the write for undo. */
    fun write(op: String, existing: Item?, change: (JsonObject) -> Unit): Item = synchronized(store) {
        val before = existing?.copy()
        val body = if (existing == null) JsonObject() else Gson().toJsonTree(existing).asJsonObject
        change(body)
        val item = store.writeItem(uid, existing, body)
        run.writes += WriteRecord(op, item.id, before, item.copy())
        item
    }

    fun find(name: String): Item? = synchronized(store) { store.findByName(uid, name) }.also { if (it == null) missing += name }

    fun step(tool: String, start: String, action: () -> String?) {
        events.send("tool_start", "tool" to tool, "displayText" to start)
        val done = action()
        events.send("tool_result", "tool" to tool, "ok" to (done != null), "displayText" to (done ?: "没找到"))
    }
}

private fun RunContext.record() {
    val groups = parsed.entries.ifEmpty { listOf(Entry(parsed.itemNames, parsed.location.orEmpty(), parsed.category)) }
    for (g in groups) for (name in g.itemNames) step("record", "记录「$name」") {
        val existing = synchronized(store) { store.findByName(uid, name) }
        // Each name gets its own category: the stored item's, else the keyword table's.
        val category = synchronized(store) { store.parser(uid).categoryOf(name) }
        val item = write("CREATE", existing) { b ->
            b.addProperty("name", name)
            if (g.location.isNotEmpty() || existing == null) {
                b.addProperty("location", g.location)
                b.add("locationId", null)
            }
            if (category != null && category != existing?.category) {
                b.addProperty("category", category)
                b.add("categoryId", null)
            }
            parsed.quantity?.let { b.addProperty("quantity", it) }
            if (existing == null) b.addProperty("status", 1)
        }
        "「${item.name}」→ ${item.location?.ifEmpty { null } ?: "待补充位置"}"
    }
}

private fun RunContext.update() {
    for (name in parsed.itemNames) step("update", "更新「$name」") {
        find(name)?.let { existing ->
            val item = write("UPDATE", existing) { b ->
                if (parsed.type == "UPDATE_LOCATION") {
                    b.addProperty("location", parsed.location.orEmpty())
                    b.add("locationId", null)
                } else {
                    parsed.targetStatus?.let { status ->
                        b.addProperty("status", status)
                        b.addProperty("borrowedTo", parsed.borrowedTo.takeIf { status == 2 })
                        b.addProperty("borrowedAt", LocalDate.now().toString().takeIf { status == 2 })
                    }
                    parsed.quantityDelta?.let { b.addProperty("quantity", maxOf(0, (existing.quantity ?: 1) + it)) }
                }
            }
            store.describe(item)
        }
    }
}

/** A delete waits for the user's answer, sending heartbeats; no answer in time counts as no. */
private fun RunContext.delete() {
    val found = parsed.itemNames.mapNotNull { find(it) }
    if (found.isEmpty()) return
    val confirm = PendingConfirm(UUID.randomUUID().toString())
    run.pending = confirm
    events.send(
        "need_confirm", "runId" to run.id, "confirmId" to confirm.confirmId, "summary" to "要删除：${found.joinToString("、") { it.name }}",
        "items" to found.map { it.name }, "risk" to "delete", "timeoutSeconds" to CONFIRM_SECONDS,
    )
    val started = System.currentTimeMillis()
    var approved: Boolean? = null
    try {
        while (approved == null) {
            val left = started + CONFIRM_SECONDS * 1000 - System.currentTimeMillis()
            approved = if (left <= 0) false else try {
                confirm.answer.get(minOf(left, HEARTBEAT_MILLIS), TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                events.send("heartbeat", "elapsedMs" to System.currentTimeMillis() - started)
                null
            }
        }
    } finally {
        run.pending = null
    }
    declined = approved != true
    if (declined || run.cancelled) return
    for (item in found) step("delete", "删除「${item.name}」") {
        synchronized(store) {
            store.items.remove(item.id)?.let { run.writes += WriteRecord("DELETE", it.id, it.copy(), null); "已删除「${it.name}」" }
        }
    }
}

private fun agentRun(c: Call, events: EventStream, run: AgentRun, text: String, mode: String, retry: Boolean) {
    val store = c.store
    events.send("run_started", "runId" to run.id, "mode" to mode)
    val requestId = UUID.randomUUID().toString()
    val parsed = synchronized(store) {
        val over = runCatching { store.checkQuota(run.userId) }.exceptionOrNull()
        if (over != null) return events.send("error", "code" to 6004, "message" to over.message, "retryable" to false)
        store.parser(run.userId).parse(text).also { store.logUsage(run.userId, "agent", text, it.type, requestId) }
    }
    events.send("thinking", "text" to "正在理解…")
    events.send("tool_start", "tool" to "parse", "displayText" to "理解这句话")
    val where = parsed.location?.let { " → ${it.ifEmpty { "待补充位置" }}" }.orEmpty()
    events.send("tool_result", "tool" to "parse", "ok" to (parsed.type != "UNKNOWN"), "displayText" to "${parsed.type}：${parsed.itemNames.joinToString("、")}$where")
    val intent = parsed.json(text, requestId)
    if (parsed.type == "UNKNOWN") return events.send("fallback", "reason" to "没听懂这句话", "intentResult" to intent)
    val several = parsed.itemNames.size > 1 || parsed.entries.size > 1
    if (parsed.type !in WRITES || (mode == "auto" && !retry && !several)) return events.send("direct", "intentResult" to intent)
    if (mode == "auto" && !retry) events.send("escalated", "text" to "一句话里有好几样，我逐个处理")
    val ctx = RunContext(store, events, run, parsed)
    when (parsed.type) {
        "RECORD_LOCATION" -> ctx.record()
        "DELETE_ITEM" -> ctx.delete()
        else -> ctx.update()
    }
    val done = run.writes.map { w -> (w.after ?: w.before)!! }
    val reply = when {
        run.cancelled -> "已取消"
        ctx.declined -> "好的，没有删除"
        done.isEmpty() && ctx.missing.isNotEmpty() -> "没找到「${ctx.missing.joinToString("、")}」"
        done.isEmpty() -> "没有改动"
        parsed.type == "DELETE_ITEM" -> "已删除「${done.joinToString("、") { it.name }}」"
        else -> (if (parsed.type == "RECORD_LOCATION") "已记下 " else "已更新 ") + done.joinToString("；") { store.describe(it) } +
            ctx.missing.takeIf { it.isNotEmpty() }?.let { "；没找到「${it.joinToString("、")}」" }.orEmpty()
    }
    // With nothing written for a move of unknown items, offer to record them at that place instead.
    val suggestion = if (done.isEmpty() && parsed.type == "UPDATE_LOCATION" && ctx.missing.isNotEmpty()) linkedMapOf(
        "label" to "记录为新物品",
        "intentResult" to Parsed("RECORD_LOCATION", ctx.missing, parsed.location, parsed.category).json(text, requestId),
    ) else null
    events.send(
        "final", "status" to if (done.isEmpty() && ctx.missing.isNotEmpty()) "failed" else "ok", "reply" to reply,
        "requestId" to requestId, "undoToken" to run.id.takeIf { done.isNotEmpty() },
        "writes" to run.writes.map { w ->
            val item = (w.after ?: w.before)!!
            linkedMapOf("op" to w.op, "itemId" to w.itemId, "name" to item.name, "location" to item.location, "category" to item.category)
        },
        "suggestion" to suggestion,
    )
}

private fun Call.run(): AgentRun = store.runs[p("runId")]?.takeIf { it.userId == uid } ?: throw notFound("没有这次处理")

fun Router.agentRoutes() {
    on("GET", "agent/availability") { c -> linkedMapOf("modes" to c.store.agentModes, "default" to "auto", "ttlSeconds" to 60) }

    on("POST", "agent/runs", locked = false) { c ->
        val text = c.json.s("text")?.trim().orEmpty()
        if (text.isEmpty()) throw badRequest("text 不能为空")
        val mode = c.json.s("mode")?.lowercase() ?: "auto"
        if (mode !in c.store.agentModes) throw badRequest("不支持的模式「$mode」")
        val retry = c.json.b("retry") == true || c.json.s("retryOf", "retry_of") != null
        val run = synchronized(c.store) { AgentRun(c.store.newId(), c.uid).also { c.store.runs[it.id] = it } }
        c.ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        c.ex.responseHeaders.set("Cache-Control", "no-cache")
        c.ex.sendResponseHeaders(200, 0)
        try {
            agentRun(c, EventStream(c.ex, c.server.gson), run, text, mode, retry)
        } catch (e: IOException) {
            run.cancelled = true
        }
        Written
    }

    on("POST", "agent/runs/{runId}/confirm") { c ->
        val pending = c.run().pending ?: throw conflict("这一步已经不需要确认了")
        if (pending.confirmId != c.json.s("confirmId")) throw conflict("确认已过期")
        pending.answer.complete(c.json.b("approve") == true)
        true
    }

    on("POST", "agent/runs/{runId}/cancel") { c ->
        val run = c.run()
        run.cancelled = true
        run.pending?.answer?.complete(false)
        true
    }

    // A write is taken back only while the item is as the run left it; otherwise it counts as stale.
    on("POST", "agent/runs/{runId}/undo") { c ->
        val run = c.run()
        if (run.writes.isEmpty()) throw badRequest("这次没有可撤回的改动")
        var undone = 0
        var merged = 0
        var stale = 0
        val names = ArrayList<String>()
        if (!run.undone) for (w in run.writes.reversed()) {
            val current = c.store.items[w.itemId]
            val ok = if (w.op == "DELETE") current == null else current != null && current == w.after
            when {
                !ok -> stale++
                w.before == null -> c.store.items.remove(w.itemId)
                else -> c.store.items[w.itemId] = w.before.copy()
            }
            if (ok) {
                if (w.op == "CREATE" && w.before != null) merged++ else undone++
                names += (w.before ?: w.after)!!.name
            }
        }
        val total = if (run.undone) 0 else run.writes.size
        run.undone = true
        linkedMapOf("total" to total, "undone" to undone, "merged" to merged, "stale" to stale, "partial" to 0, "failed" to 0, "names" to names.distinct())
    }
}
