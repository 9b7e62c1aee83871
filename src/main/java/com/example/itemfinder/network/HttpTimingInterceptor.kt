/*
 * Measures each OkHttp call from interception until its response body finishes, and writes one
 * warning-level log line per request. Failures in chain.proceed are logged with their elapsed time
 * and then rethrown. For successful responses, the status, the TTFB from header timestamps clamped
 * at zero, the cache origin and the declared length are captured first. The body is then swapped
 * for a counting wrapper, and its first end-of-stream or close triggers the log with the bytes
 * actually read. Callers must read or close the body for that line to appear.
 */
package com.example.itemfinder.network

import android.os.SystemClock
import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

/**
 * Logs per-request HTTP timing (`HTTP_TIMING` lines). Reports total time, an
 * approximate TTFB (time to first byte), the response body size, and whether
 * the response came from the OkHttp cache.
 *
 * Register as an [Interceptor] on the OkHttpClient.
 */
class HttpTimingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // elapsedRealtime is monotonic, so durations stay correct even if the wall clock changes
        // mid-request.
        val start = SystemClock.elapsedRealtime()
        val request = chain.request()
        val method = request.method
        val path = request.url.encodedPath

        val response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            val total = SystemClock.elapsedRealtime() - start
            Log.w(TAG, "HTTP_TIMING $method $path failed after ${total}ms (${e.javaClass.simpleName})")
            // The exception is rethrown after logging so that OkHttp and the caller still see the
            // original failure.
            throw e
        }

        // TTFB approximated from response timestamps.
        val ttfb = (response.receivedResponseAtMillis - response.sentRequestAtMillis).coerceAtLeast(0)
        val status = response.code
        // networkResponse == null → served from the OkHttp cache.
        val cached = response.networkResponse == null
        val bodyLen = response.body?.contentLength() ?: -1L // -1 if unknown

        val body = response.body ?: run {
            // nothing to stream → log now
            log(method, path, status, ttfb, SystemClock.elapsedRealtime() - start, bodyLen, cached)
            // With no stream to wrap, the unmodified response is returned.
            return response
        }

        // Defer the final log until the body stream closes, so byte count and total
        // duration cover the streaming phase too (not just headers).
        return response.newBuilder()
            .body(
                CountingResponseBody(body) { bytesRead ->
                    val total = SystemClock.elapsedRealtime() - start
                    val size = if (bytesRead >= 0) bytesRead else bodyLen
                    log(method, path, status, ttfb, total, size, cached)
                }
            )
            .build()
    }

    private fun log(method: String, path: String, status: Int, ttfb: Long, total: Long, bytes: Long, cached: Boolean) {
        Log.w(TAG, "HTTP_TIMING $method $path code=$status total=${total}ms ttfb=${ttfb}ms size=${bytes}B cached=$cached")
    }

    /** Wraps a body to count streamed bytes and fire [onFinish] once, on its first
     *  observed end — exhausted (-1) or closed. If neither happens, no log is emitted. */
    private class CountingResponseBody(
        private val delegate: ResponseBody,
        private val onFinish: (Long) -> Unit,
    ) : ResponseBody() {
        /**
         * Guards onFinish so that a body which is exhausted and then closed logs only once.
         */
        private var finished = false
        var bytesRead = 0L
            private set

        override fun contentType() = delegate.contentType()
        override fun contentLength() = delegate.contentLength()

        override fun source(): BufferedSource {
            val source = delegate.source()
            val forwarding = object : ForwardingSource(source) {
                override fun read(sink: Buffer, byteCount: Long): Long {
                    val read = super.read(sink, byteCount)
                    // Only positive reads are added, so bytesRead counts bytes pulled from the
                    // delegate, which the buffered wrapper may read ahead of what the caller
                    // consumes.
                    if (read == -1L) finish() else bytesRead += read
                    return read
                }
            }
            return forwarding.buffer()
        }

        /**
         * Finishing before delegating means an early close still logs, reporting the partial byte
         * count read so far.
         */
        override fun close() {
            finish()
            delegate.close()
        }

        private fun finish() {
            if (finished) return
            finished = true
            onFinish(bytesRead)
        }
    }

    private companion object { const val TAG = "HttpTiming" }
}
