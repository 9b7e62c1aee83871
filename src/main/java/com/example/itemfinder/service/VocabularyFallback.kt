/*
 * Supports retrying a speech recognition request without its hot-word vocabulary. Audio can be
 * made replayable so that a second attempt re-reads the buffered chunks. An attempt counter
 * restricts each subscriber to its own attempt. DisableGate counts successful retries without
 * vocabulary and records a disable time once its threshold is reached. After the reprobe interval,
 * reprobeDue lets one caller try the vocabulary again.
 */
package com.example.itemfinder.service

import io.reactivex.Flowable
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object VocabularyFallback {

    /**
     * 可重试时用 replay([REPLAY_CHUNKS]).autoConnect() 缓存最近的音频片段，
     * 使重试时新的订阅者也能收到已录下的音频；超出缓存数量的较早片段不会重放。
     * 每个片段包装为 ByteBuffer。
     */
    fun replayableAudio(raw: Flowable<ByteArray>, retryable: Boolean): Flowable<ByteBuffer> =
        (if (retryable) raw.replay(REPLAY_CHUNKS).autoConnect() else raw)
            .map { ByteBuffer.wrap(it) }

    /** 只放行第 [attemptNo] 次尝试的音频：[attempt] 变化后旧的订阅不再收到数据 */
    fun forAttempt(audio: Flowable<ByteBuffer>, attempt: AtomicInteger, attemptNo: Int): Flowable<ByteBuffer> =
        audio.filter { attempt.get() == attemptNo }

    /**
     * 是否去掉热词重试。以下条件同时成立才重试：
     *  - [sentVocabulary]：发送了热词
     *  - [receivedResult]：尚未收到任何结果
     *  - [networkError]：不是网络错误
     *  - [noValidAudio]：有有效音频
     *  - [serverRejected]：服务端拒绝了请求
     *  - [stillOwner]：当前尝试仍是有效的那一次
     */
    fun shouldRetryWithoutVocabulary(
        sentVocabulary: Boolean,
        receivedResult: Boolean,
        networkError: Boolean,
        noValidAudio: Boolean,
        serverRejected: Boolean,
        stillOwner: Boolean,
    ): Boolean =
        sentVocabulary &&
            !receivedResult &&
            !networkError &&
            !noValidAudio &&
            serverRejected &&
            stillOwner

    /**
     * Bounds the memory held by the replay buffer to this many byte-array chunks.
     */
    const val REPLAY_CHUNKS = 150

    const val DISABLE_AFTER_CONSECUTIVE_RESCUES = 3

    const val REPROBE_AFTER_MS = 600_000L

    /**
     * 去掉热词后重试成功（回退）累计达 [threshold] 次时记下禁用时刻，默认阈值为 3。
     *
     * [reprobeAfterMs] 默认 10 分钟，时钟 [nowMs] 默认用 System.nanoTime 计算，
     * 可经构造参数注入。
     */
    class DisableGate(
        private val threshold: Int = DISABLE_AFTER_CONSECUTIVE_RESCUES,
        private val reprobeAfterMs: Long = REPROBE_AFTER_MS,
        private val nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
    ) {
        init {
            require(threshold >= 1) { "threshold 至少为 1: $threshold" }
        }

        private val rescues = AtomicInteger(0)
        private val disabledAt = AtomicLong(NOT_DISABLED)

        fun onRescuedWithoutVocabulary(): Int {
            val current = rescues.incrementAndGet()
            // compareAndSet keeps the first disable time: with threshold 3, the third rescue
            // records it and a fourth leaves it unchanged.
            if (current >= threshold) disabledAt.compareAndSet(NOT_DISABLED, nowMs())
            return current
        }

        // Checks a count returned by onRescuedWithoutVocabulary against the same threshold without
        // touching any state.
        fun shouldDisable(rescues: Int): Boolean = rescues >= threshold

        // Clears only the rescue count; a recorded disable time stays in place.
        fun reset() {
            rescues.set(0)
        }

        /**
         * 未被禁用、或禁用未满 [reprobeAfterMs] 时返回 false。到期后解除禁用，并把计数
         * 置为阈值减一，使下一次回退立即重新禁用；并发调用时只有 CAS 成功的一方返回 true。
         */
        fun reprobeDue(): Boolean {
            val at = disabledAt.get()
            if (at == NOT_DISABLED || nowMs() - at < reprobeAfterMs) return false
            if (!disabledAt.compareAndSet(at, NOT_DISABLED)) return false
            // With threshold 3 the count becomes 2, so the next onRescuedWithoutVocabulary returns
            // 3 and records a new disable time.
            rescues.set(threshold - 1)
            return true
        }

        private companion object {
            /**
             * Sentinel meaning that no disable time is recorded.
             */
            const val NOT_DISABLED = Long.MIN_VALUE
        }
    }
}
