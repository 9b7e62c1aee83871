/*
 * Timing diagnostics for one voice turn, from the press of the voice button to the result on
 * screen. start opens a turn, mark notes the time since the press, record and timed note a
 * measured duration, and flush writes every figure of the turn as one machine-readable log line.
 */
package com.example.itemfinder.util

import android.util.Log

/**
 * [耗时诊断] 一轮语音的各段耗时，按下语音键时开始，结果上屏（或跳转列表）时一次性输出。
 */
object VoiceTiming {

    private const val TAG = "VoiceTiming"

    /** 本轮开始（按下）的时刻，System.nanoTime；0 表示尚未开始。 */
    private var startNanos = 0L
    private val entries = LinkedHashMap<String, Long>()

    /** 按下语音键：开始新一轮，清掉上一轮未输出的数据。 */
    @Synchronized
    fun start() {
        startNanos = System.nanoTime()
        entries.clear()
    }

    /** 记下从按下到此刻的耗时；本轮未开始时不记。 */
    @Synchronized
    fun mark(name: String) {
        if (startNanos == 0L) return
        entries[name] = (System.nanoTime() - startNanos) / 1_000_000
    }

    /** 记下一段已测得的耗时（毫秒）。 */
    @Synchronized
    fun record(name: String, millis: Long) {
        entries[name] = millis
    }

    /** 执行 [block] 并记下其耗时，异常照常抛出。 */
    inline fun <T> timed(name: String, block: () -> T): T {
        val begin = System.nanoTime()
        try {
            return block()
        } finally {
            record(name, (System.nanoTime() - begin) / 1_000_000)
        }
    }

    /** 输出本轮全部耗时为一行（如 `press_to_capture=85ms asr_final=1620ms`），然后清空。 */
    @Synchronized
    fun flush() {
        if (entries.isNotEmpty()) {
            Log.i(TAG, entries.entries.joinToString(" ") { "${it.key}=${it.value}ms" })
        }
        entries.clear()
        startNanos = 0L
    }
}
