/*
 * Decides from the listening state and the UI visibility whether a result that arrives after
 * release is buffered, replayed or dropped. It also runs the buffered replay or discard callbacks.
 */
package com.example.itemfinder.service

/**
 * 松手后“迟到结果”的处理策略（纯函数，无 Android 依赖）。
 *
 * 本类只负责把「该怎么处置」的判定收敛为可测的纯逻辑。
 */
object LateResultPolicy {

    /**
     * 本轮该怎么收尾。
     * [REPLAY]：把缓冲的迟到结果真正渲染出来；
     * [DISCARD]：丢弃缓冲。
     */
    enum class RoundEnd {
        REPLAY,
        DISCARD
    }

    /** 本轮结束且无结果：聆听界面仍可见 ⇒ 重放，否则丢弃。 */
    fun onRoundEndedEmpty(listeningUiVisible: Boolean): RoundEnd =
        if (listeningUiVisible) RoundEnd.REPLAY else RoundEnd.DISCARD

    /** 依次执行全部重放动作（每条都执行），任一返回 true 即视为有重放接管。 */
    fun replayAll(actions: List<() -> Boolean>): Boolean {
        var tookOver = false
        for (action in actions) {
            // Runs every action even after one has returned true, so no buffered result is
            // skipped.
            if (action()) tookOver = true
        }
        return tookOver
    }

    /** 丢弃整批缓冲渲染，逐条回调 onDiscard，返回丢弃条数。 */
    internal fun discardAll(batch: List<DeferredRender>): Int {
        for (render in batch) {
            // Entries without onDiscard are still counted in the returned size.
            render.onDiscard?.invoke()
        }
        return batch.size
    }

    /** 正在聆听、非聆听模式且聆听界面可见时，结果需缓冲延后渲染。 */
    fun shouldDefer(isListening: Boolean, isListenMode: Boolean, listeningUiVisible: Boolean): Boolean =
            isListening && !isListenMode && listeningUiVisible

    /** 重放后是否回到空闲界面：无重放接管且聆听界面可见。 */
    fun shouldShowIdleAfterReplay(replayTookOver: Boolean, listeningUiVisible: Boolean): Boolean =
            !replayTookOver && listeningUiVisible
}
