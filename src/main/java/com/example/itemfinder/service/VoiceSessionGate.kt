/*
 * Issues increasing session ids from an atomic counter. Each Session compares its id against that
 * shared counter, so a single begin invalidates every earlier session at once.
 */
package com.example.itemfinder.service

import java.util.concurrent.atomic.AtomicInteger

/**
 * 语音识别会话门闸：[begin] 签发会话身份，[isCurrent] 判定某 id 是否为最新会话。
 *
 * 一次 [begin] 后，[isCurrent] 对该 id 为 true，直到下次 [begin]——之后任何带旧 id
 * 的延迟回调因 [Session.canDeliver] 为 false 而被丢弃。
 */
internal class VoiceSessionGate {
    private val latest = AtomicInteger(0)

    /**
     * incrementAndGet gives concurrent begins distinct ids, and only the last one issued is
     * current.
     */
    fun begin(): Session = Session(latest.incrementAndGet())

    fun currentId(): Int = latest.get()

    fun isCurrent(id: Int): Boolean = latest.get() == id

    /** 一次识别会话的身份；经 [canDeliver] 判定是否仍有权投递回调。 */
    inner class Session(val id: Int) {
        /** 本会话仍为最新会话时返回 true。 */
        fun canDeliver(): Boolean = isCurrent(id)

        /**
         * Volatile, so a claim made on one thread is visible to claimEndOfSpeech calls on other
         * threads.
         */
        @Volatile
        private var endOfSpeechNotified = false

        /** 每会话至多认领一次 onEndOfSpeech 投递；会话已过期或已认领时返回 false。 */
        @Synchronized
        fun claimEndOfSpeech(): Boolean {
            if (!canDeliver() || endOfSpeechNotified) return false
            endOfSpeechNotified = true
            return true
        }
    }
}
