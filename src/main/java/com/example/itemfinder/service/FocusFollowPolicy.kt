/*
 * Maps follow state, target index and elapsed times to one decision for keeping the newest item in
 * view. It holds no state, so callers pass fresh timings on each call and carry out the returned
 * action themselves.
 */
package com.example.itemfinder.service

/**
 * "跟焦最新物品"的策略——纯逻辑、无状态、无 UI 副作用，便于单测。
 *
 * 锁的安放/重锁/结束由调用方按 [Action] 落地。
 */
object FocusFollowPolicy {
    /** 跟随窗口：跟随开始后超过此时长即结束。 */
    const val followWindowMillis: Long = 5_000L

    enum class Action {
        /** 不动作。 */
        NONE,
        /** 开始跟随目标条目。 */
        START,
        /** 滚动中目标变化：重定向到新目标。 */
        RETARGET,
        /** 未在跟随且目标无效：放弃。 */
        GIVE_UP,
        /** 跟随中但目标无效：暂停跟随。 */
        PAUSE,
        /** 跟随窗口已到期：结束跟随。 */
        END
    }

    /**
     * 渲染后按当前跟随/滚动状态判定动作。
     *
     * @param targetIndex 目标条目索引（< 0 表示无效）。
     * @param lastIndex 当前跟随的索引（< 0 表示未跟随）。
     * @param sinceScrollStartMillis 当前滚动开始至今毫秒。
     * @param sinceFollowStartMillis 本次跟随开始至今毫秒。
     */
    fun onRendered(
        targetIndex: Int,
        lastIndex: Int,
        sinceScrollStartMillis: Long,
        sinceFollowStartMillis: Long
    ): Action = when {
        // 未在跟随：目标有效则开始，否则放弃。
        lastIndex < 0 -> if (targetIndex < 0) Action.GIVE_UP else Action.START
        // 跟随窗口到期。
        sinceFollowStartMillis >= followWindowMillis -> Action.END
        // Expiry is checked before target validity, so an invalid target after 5 s ends the follow
        // instead of pausing it.
        targetIndex < 0 -> Action.PAUSE
        // Within 700 ms of scroll start, an unchanged target needs nothing and a changed one is
        // retargeted. Once scrolling has settled, following starts again.
        scrolling(sinceScrollStartMillis) -> if (targetIndex == lastIndex) Action.NONE else Action.RETARGET
        else -> Action.START
    }

    /** 布局前：跟随中、目标变化且仍在滚动时应停止。 */
    fun stopBeforeLayout(targetIndex: Int, lastIndex: Int, sinceScrollStartMillis: Long): Boolean =
        lastIndex >= 0 && targetIndex != lastIndex && scrolling(sinceScrollStartMillis)

    /** 跟随中且跟随窗口已到期。 */
    fun followExpired(lastIndex: Int, sinceFollowStartMillis: Long): Boolean =
        lastIndex >= 0 && sinceFollowStartMillis >= followWindowMillis

    /** 条目原本在屏上且索引发生变化时保持原位。 */
    fun holdInPlace(oldIndex: Int, newIndex: Int, wasOnScreen: Boolean): Boolean =
        wasOnScreen && oldIndex >= 0 && newIndex >= 0 && newIndex != oldIndex

    /** 距滚动开始不足 700 毫秒视为仍在滚动。 */
    fun scrolling(sinceScrollStartMillis: Long): Boolean =
        sinceScrollStartMillis < 700L
}
