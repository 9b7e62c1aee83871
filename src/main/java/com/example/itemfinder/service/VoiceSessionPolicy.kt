package com.example.itemfinder.service

/**
 * 语音识别会话在结果投递后是否停止的策略。
 */
object VoiceSessionPolicy {

    /** 非监听模式、句末即投递且会话仍活跃时，投递后停止。 */
    fun shouldStopAfterDelivery(
        isListenMode: Boolean,
        deliverOnSentenceEnd: Boolean,
        isSessionActive: Boolean,
    ): Boolean = !isListenMode && deliverOnSentenceEnd && isSessionActive
}
