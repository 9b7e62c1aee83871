/*
 * Stand-in for the item finder app's backend at ServerConfig.BASE_URL, written for this project
 * because the real server can't be had. It serves, in memory, every path under /api/ that the
 * app's jobs call, on the loopback address with a free port, using the JDK's
 * com.sun.net.httpserver and Gson. This file holds the server itself, its router, the
 * {code,message,data,timestamp,traceId} envelope, paging and the bearer-token check.
 * Start it with StubServer.start(appVersion = "1.1.2") or StubServerMain.
 */
package stubs.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** 业务错误：HTTP 状态、信封 code 和提示文字。 */
class ApiError(val http: Int, val code: Int, message: String) : RuntimeException(message)

fun badRequest(message: String) = ApiError(400, 400, message)
fun forbidden(message: String) = ApiError(403, 403, message)
fun notFound(message: String) = ApiError(404, 404, message)
fun conflict(message: String) = ApiError(409, 409, message)

/** 处理器已自己写完响应（事件流、文件）时的返回值。 */
object Written

/** Settings the stand-in is started with. */
class StubConfig(
    /** The latest app version; version/check compares the client's version with it. */
    val appVersion: String,
    /** FORCE, OPTIONAL or SILENT; a test may change it between launches. */
    var updateType: String,
    /** The phone number one-tap login maps to (the stand-in can't learn a real one). */
    val demoPhone: String,
    /** AI calls a free user may make per day. */
    val aiDailyLimit: Int,
    val accessTtlMillis: Long,
)

/** One request: its decoded path segments, path parameters, query, body and caller. */
class Call(val ex: HttpExchange, val server: StubServer, val seg: List<String>, val body: ByteArray) {
    val params = HashMap<String, String>()
    var userId: String? = null
    val store: Store get() = server.store
    val uid: String get() = userId ?: throw ApiError(401, 401, "未登录")

    val query: Map<String, String> by lazy {
        ex.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore("=")
            decode(k) to decode(it.substringAfter("=", ""))
        }
    }

    /** The JSON body; an empty body (Retrofit's bodiless POST) reads as an empty object. */
    val json: JsonObject by lazy {
        val text = String(body, Charsets.UTF_8).trim()
        if (text.isEmpty()) JsonObject() else JsonParser.parseString(text).takeIf { it.isJsonObject }?.asJsonObject
            ?: throw badRequest("请求体不是 JSON 对象")
    }

    fun p(name: String): String = params.getValue(name)
    fun q(name: String): String? = query[name]
    fun qInt(name: String, default: Int): Int = query[name]?.trim()?.toIntOrNull() ?: default
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
}

private fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)

// Lenient field readers: each takes every spelling a caller may send and returns the first present.
fun JsonObject.prim(vararg keys: String) = keys.firstNotNullOfOrNull { k -> get(k)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive }
fun JsonObject.s(vararg keys: String): String? = prim(*keys)?.asString
fun JsonObject.i(vararg keys: String): Int? = prim(*keys)?.let { if (it.isNumber) it.asInt else it.asString.trim().toIntOrNull() }
fun JsonObject.l(vararg keys: String): Long? = prim(*keys)?.let { if (it.isNumber) it.asLong else it.asString.trim().toLongOrNull() }
fun JsonObject.d(vararg keys: String): Double? = prim(*keys)?.let { if (it.isNumber) it.asDouble else it.asString.trim().toDoubleOrNull() }
fun JsonObject.b(vararg keys: String): Boolean? = prim(*keys)?.let { if (it.isBoolean) it.asBoolean else it.asString.toBooleanStrictOrNull() }
fun JsonObject.obj(vararg keys: String): JsonObject? = keys.firstNotNullOfOrNull { k -> get(k)?.takeIf { it.isJsonObject }?.asJsonObject }
fun JsonObject.strings(vararg keys: String): List<String>? = keys.firstNotNullOfOrNull { k ->
    get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { e -> e.takeIf { it.isJsonPrimitive }?.asString }
}

private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

/** Item, history and audit times: yyyy-MM-dd HH:mm:ss. */
fun now(): String = LocalDateTime.now().format(TIME)
fun fmt(t: LocalDateTime): String = t.format(TIME)
/** Schedule and membership times: ISO local date-time with seconds. */
fun iso(t: LocalDateTime): String = t.format(ISO)

/** One page of [all]: records, total, size, current, pages; [first] is 1, or 0 for schedules. */
fun <T> paged(all: List<T>, page: Int, size: Int, first: Int): Map<String, Any> {
    val sz = if (size <= 0) 20 else size.coerceAtMost(1000)
    val current = page.coerceAtLeast(first)
    val from = ((current - first).toLong() * sz).coerceAtMost(all.size.toLong()).toInt()
    return linkedMapOf(
        "records" to all.subList(from, minOf(all.size, from + sz)),
        "total" to all.size,
        "size" to sz,
        "current" to current,
        "pages" to (all.size + sz - 1) / sz,
    )
}

class Route(val method: String, val parts: List<String>, val public: Boolean, val locked: Boolean, val handler: (Call) -> Any?)

/** Method + path patterns such as "items/{itemId}"; the first route that fits wins. */
class Router {
    val routes = ArrayList<Route>()

    fun on(method: String, path: String, public: Boolean = false, locked: Boolean = true, handler: (Call) -> Any?) {
        routes += Route(method, path.split("/"), public, locked, handler)
    }

    fun match(call: Call): Route? = routes.firstOrNull { r ->
        r.method == call.ex.requestMethod && r.parts.size == call.seg.size &&
            r.parts.indices.all { i -> r.parts[i].startsWith("{") || r.parts[i] == call.seg[i] }
    }?.also { r -> r.parts.forEachIndexed { i, part -> if (part.startsWith("{")) call.params[part.trim('{', '}')] = call.seg[i] } }
}

class StubServer private constructor(
    val config: StubConfig,
    private val http: HttpServer,
    private val executor: ExecutorService,
) {
    val store = Store(config)
    val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val router = Router().apply {
        userRoutes()
        itemRoutes()
        treeRoutes()
        groupRoutes()
        scheduleRoutes()
        miscRoutes()
        aiRoutes()
        agentRoutes()
    }

    val port: Int get() = http.address.port

    /** The app's base URL for this server: http://<loopback>:PORT/api/ */
    val baseUrl: String
        get() {
            val a = http.address.address
            val host = if (a is Inet6Address) "[${a.hostAddress}]" else a.hostAddress
            return "http://$host:$port/api/"
        }

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val raw = ex.requestURI.rawPath
            if (!raw.startsWith("/api/")) throw notFound("接口不存在")
            val call = Call(ex, this, raw.removePrefix("/api/").split("/").map(::decode), ex.requestBody.readBytes())
            val route = router.match(call) ?: throw notFound("接口不存在")
            if (!route.public) call.userId = authenticate(ex)
            val data = if (route.locked) synchronized(store) { route.handler(call) } else route.handler(call)
            if (data !== Written) sendJson(ex, 200, envelope(ex, 200, "success", data))
        } catch (e: ApiError) {
            sendJson(ex, e.http, envelope(ex, e.code, e.message ?: "", null))
        } catch (e: JsonParseException) {
            sendJson(ex, 400, envelope(ex, 400, "请求体不是合法 JSON", null))
        } catch (e: IOException) {
            // 客户端已断开。
        } catch (e: Exception) {
            e.printStackTrace()
            sendJson(ex, 500, envelope(ex, 500, "服务器内部错误: ${e.message}", null))
        } finally {
            ex.close()
        }
    }

    /** A missing, unknown or expired access token gives HTTP 401, which makes the app refresh. */
    private fun authenticate(ex: HttpExchange): String {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()
        val session = token?.let { synchronized(store) { store.sessions[it] } }
        if (session == null || session.expiresAt <= System.currentTimeMillis()) throw ApiError(401, 401, "登录已过期，请重新登录")
        return session.userId
    }

    fun envelope(ex: HttpExchange, code: Int, message: String, data: Any?): Map<String, Any?> = linkedMapOf(
        "code" to code,
        "message" to message,
        "data" to data,
        "timestamp" to now(),
        "traceId" to ex.requestHeaders.getFirst("X-Request-ID"),
    )

    fun sendJson(ex: HttpExchange, status: Int, body: Any?) {
        try {
            val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
            ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        } catch (e: IOException) {
            // 响应已开始或连接已断。
        }
    }

    companion object {
        /**
         * Starts the stand-in on the loopback address. [appVersion] is the latest version that
         * version/check offers; [port] 0 picks a free port.
         */
        fun start(
            appVersion: String = "1.1.2",
            demoPhone: String = "13800000000",
            updateType: String = "OPTIONAL",
            aiDailyLimit: Int = 50,
            accessTtlMillis: Long = 2 * 3600_000L,
            port: Int = 0,
        ): StubServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            http.executor = executor
            val server = StubServer(StubConfig(appVersion, updateType, demoPhone, aiDailyLimit, accessTtlMillis), http, executor)
            http.createContext("/") { server.handle(it) }
            http.start()
            return server
        }
    }
}

/** Starts the stand-in by hand: --version=1.2.0 --port=8080 --phone=13800000000 --update=FORCE */
object StubServerMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val opts = args.associate { it.removePrefix("--").substringBefore("=") to it.substringAfter("=", "") }
        val server = StubServer.start(
            appVersion = opts["version"] ?: "1.1.2",
            demoPhone = opts["phone"] ?: "13800000000",
            updateType = opts["update"] ?: "OPTIONAL",
            port = opts["port"]?.toIntOrNull() ?: 0,
        )
        println("stand-in server: ${server.baseUrl}")
        Thread.currentThread().join()
    }
}
