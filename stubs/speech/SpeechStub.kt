/*
 * Stand-in for the DashScope real-time speech recognition service, the cloud end of
 * com.alibaba:dashscope-sdk-java's Recognition.streamCall, which can't be had here. start() opens a
 * WebSocket server on 127.0.0.1 at a free port (okhttp's MockWebServer does the WebSocket work) and
 * points the SDK at it through its own setting, Constants.baseWebsocketApiUrl; stop() shuts it down.
 * It recognizes nothing. Whoever runs the program says the next sentence with say(), standing in
 * for a person speaking into the microphone, and the streams hear the said sentences in order,
 * paced by the PCM audio they send: the first audio frame of a stream takes the oldest said
 * sentence, partial results grow by one word or character per SPEAKING_MS_PER_TOKEN of audio, and
 * the sentence ends (end_time set) once max_sentence_silence of audio follows its last word, or at
 * finish-task. After a sentence ends, the same stream takes further sentences only if they were said
 * after it opened, so sentences said ahead go one per stream while a long listening stream hears
 * each new one. A stream that heard no sentence fails with NO_VALID_AUDIO_ERROR, as the service does
 * for silence.
 * Frames handled: run-task -> task-started; binary audio -> result-generated; finish-task ->
 * (a last result-generated) task-finished or task-failed; anything else -> task-failed. The SDK
 * opens one connection per stream, and the stand-in closes it once the task has ended.
 */
package stubs.speech

import com.alibaba.dashscope.utils.Constants
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import java.net.InetAddress

class SpeechStub private constructor(private val server: MockWebServer) {

    /** A sentence someone said, numbered in the order of say() calls. */
    private class Said(val number: Long, val text: String)

    /** Sentences said and not yet heard by a stream; guarded by itself. */
    private val said = ArrayDeque<Said>()
    private var saidCount = 0L

    /** The ws:// address that Constants.baseWebsocketApiUrl points at while the stand-in runs. */
    val url: String = "ws://127.0.0.1:${server.port}/api-ws/v1/inference/"

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                MockResponse().withWebSocketUpgrade(Connection())
        }
        Constants.baseWebsocketApiUrl = url
    }

    /** Queues the next sentence a person says into the microphone. */
    fun say(text: String) {
        synchronized(said) { said.addLast(Said(++saidCount, text.trim())) }
    }

    /**
     * Leaves the SDK pointed at the closed port, so later streams fail to connect (the app's network
     * error) instead of reaching the real service.
     */
    fun stop() {
        server.shutdown()
    }

    /** The oldest said sentence whose number is above [after], taken off the queue. */
    private fun hear(after: Long): Said? = synchronized(said) {
        if (said.firstOrNull()?.let { it.number > after } == true) said.removeFirst() else null
    }

    private fun lastSaid(): Long = synchronized(said) { saidCount }

    /** One WebSocket connection; the SDK runs one task on it at a time. */
    private inner class Connection : WebSocketListener() {
        private var task: Task? = null

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
            val header = message?.getAsJsonObject("header")
            val taskId = header?.get("task_id")?.takeUnless { it.isJsonNull }?.asString
            when (header?.get("action")?.asString) {
                "run-task" -> {
                    val parameters = message.getAsJsonObject("payload")?.getAsJsonObject("parameters") ?: JsonObject()
                    task = Task(webSocket, taskId ?: "", parameters)
                    webSocket.send(event(taskId, "task-started"))
                }
                "finish-task" -> {
                    val running = task?.takeIf { it.id == taskId }
                    if (running != null) running.finish()
                    else fail(webSocket, taskId, "InvalidParameter", "task not started: $taskId")
                }
                else -> fail(webSocket, taskId, "InvalidParameter", "unsupported frame: $text")
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            task?.hearAudio(bytes.size)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            task = null
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            task = null
        }

        private fun fail(webSocket: WebSocket, taskId: String?, code: String, message: String) {
            task = null
            val frame = JsonObject()
            frame.add("header", header(taskId, "task-failed").apply {
                addProperty("error_code", code)
                addProperty("error_message", message)
            })
            frame.add("payload", JsonObject())
            webSocket.send(frame.toString())
            webSocket.close(1000, "task failed")
        }

        /** One recognition task: the sentence being spoken and the audio heard so far. */
        private inner class Task(private val webSocket: WebSocket, val id: String, parameters: JsonObject) {
            private val bytesPerSecond = (parameters.int("sample_rate") ?: 16000) * 2 // 16-bit mono PCM
            private val silenceMs = parameters.int("max_sentence_silence") ?: DEFAULT_SENTENCE_SILENCE_MS
            private val openedAfter = lastSaid()
            private var audioBytes = 0L
            private var sentencesHeard = 0
            private var speaking: Said? = null
            private var tokens: List<String> = emptyList()
            private var beginMs = 0L
            private var tokensSent = 0

            private fun audioMs(): Long = audioBytes * 1000 / bytesPerSecond

            fun hearAudio(size: Int) {
                if (speaking == null) {
                    val next = hear(if (sentencesHeard == 0) Long.MIN_VALUE else openedAfter)
                    if (next != null) {
                        speaking = next
                        tokens = TOKEN.findAll(next.text).map { it.value }.toList()
                        beginMs = audioMs()
                        tokensSent = 0
                    }
                }
                audioBytes += size
                if (speaking == null) return
                val elapsed = audioMs() - beginMs
                val spoken = ((elapsed + SPEAKING_MS_PER_TOKEN - 1) / SPEAKING_MS_PER_TOKEN).toInt()
                    .coerceAtMost(tokens.size)
                if (spoken == tokens.size && elapsed - tokens.size * SPEAKING_MS_PER_TOKEN >= silenceMs) {
                    endSentence(beginMs + tokens.size * SPEAKING_MS_PER_TOKEN)
                } else if (spoken > tokensSent) {
                    tokensSent = spoken
                    sendSentence(tokens.take(spoken).joinToString("").trim(), null)
                }
            }

            fun finish() {
                if (speaking != null) endSentence(audioMs())
                task = null
                if (sentencesHeard == 0) {
                    fail(webSocket, id, "NO_VALID_AUDIO_ERROR", "no valid audio: no speech was heard in the stream")
                } else {
                    val frame = JsonObject()
                    frame.add("header", header(id, "task-finished"))
                    frame.add("payload", JsonObject().apply {
                        add("output", JsonObject())
                        add("usage", usage())
                    })
                    webSocket.send(frame.toString())
                    webSocket.close(1000, "task finished")
                }
            }

            private fun endSentence(endMs: Long) {
                val text = speaking?.text ?: return
                speaking = null
                sentencesHeard++
                sendSentence(text, endMs)
            }

            private fun sendSentence(text: String, endMs: Long?) {
                val sentence = JsonObject()
                sentence.addProperty("begin_time", beginMs)
                sentence.add("end_time", endMs?.let { JsonPrimitive(it) } ?: JsonNull.INSTANCE)
                sentence.addProperty("text", text)
                sentence.addProperty("heartbeat", false)
                sentence.addProperty("sentence_end", endMs != null)
                sentence.add("words", JsonArray())
                val frame = JsonObject()
                frame.add("header", header(id, "result-generated"))
                frame.add("payload", JsonObject().apply {
                    add("output", JsonObject().apply { add("sentence", sentence) })
                    add("usage", if (endMs != null) usage() else JsonNull.INSTANCE)
                })
                webSocket.send(frame.toString())
            }

            /** Billed duration in whole seconds of audio, as the service reports it. */
            private fun usage() = JsonObject().apply { addProperty("duration", (audioMs() + 999) / 1000) }
        }
    }

    companion object {
        /** How much audio one word or character takes to say. */
        const val SPEAKING_MS_PER_TOKEN = 200L

        /** The service's silence before a sentence end when run-task gives no max_sentence_silence. */
        const val DEFAULT_SENTENCE_SILENCE_MS = 800

        /** A Latin word or number with the spaces after it, or any other single character. */
        private val TOKEN = Regex("""[A-Za-z0-9'_-]+\s*|\S\s*""")

        fun start(): SpeechStub {
            val server = MockWebServer()
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            return SpeechStub(server)
        }

        private fun header(taskId: String?, event: String) = JsonObject().apply {
            addProperty("task_id", taskId)
            addProperty("event", event)
            add("attributes", JsonObject())
        }

        private fun event(taskId: String?, event: String) = JsonObject().apply {
            add("header", header(taskId, event))
            add("payload", JsonObject())
        }.toString()

        private fun JsonObject.int(name: String): Int? =
            get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt
    }
}
