/*
 * Pure decision functions with no Android View dependency, which VoiceFabLayout calls before
 * pressing, breathing, showing the coach hint and restoring after processing. listeningTip maps a
 * listen-mode flag and a state to the way recording ends.
 */
package com.example.itemfinder.ui.widget

/**
 * 语音 FAB（[VoiceFabLayout]）的状态决策，抽成不依赖 Android View 的纯 Kotlin 判定器。
 *
 * 不管 View 操作（动画/图标/监听器注册），仅决策——由 VoiceFabLayout 在需要时询问。
 */
object VoiceFabStatePolicy {

    /** AI 忙碌时是否允许按下进入 PRESSING：处理中禁止录音。 */
    fun canStartPress(isProcessing: Boolean): Boolean = !isProcessing

    /**
     * 处理结束后回到的状态：保持当前状态，PRESSING / LISTEN_MODE 不得被 setProcessing(false)
     * 静默吞掉；IDLE 时回到呼吸待命。
     */
    fun stateAfterProcessing(current: VoiceFabLayout.State): VoiceFabLayout.State = current

    /** 录音中提示文案对应的结束方式。 */
    enum class ListeningTip { RELEASE_TO_END, TAP_TO_END, ENTRY_AUTO_END }
    /**
     * The flag is checked first: true gives TAP_TO_END whatever the state. LISTEN_MODE without the
     * flag gives ENTRY_AUTO_END, and IDLE or PRESSING give RELEASE_TO_END.
     */
    fun listeningTip(isListenMode: Boolean, fabState: VoiceFabLayout.State): ListeningTip = when {
        isListenMode -> ListeningTip.TAP_TO_END
        fabState == VoiceFabLayout.State.LISTEN_MODE -> ListeningTip.ENTRY_AUTO_END
        else -> ListeningTip.RELEASE_TO_END
    }

    /** 进入 PRESSING 后是否考虑显示 CoachHint。 */
    fun shouldShowCoachHint(afterPressStart: VoiceFabLayout.State): Boolean =
        afterPressStart == VoiceFabLayout.State.PRESSING

    /**
     * 是否执行呼吸动画：LISTEN_MODE 时不呼吸。
     * AI 忙碌由 VoiceFabLayout 在调用点额外守卫。
     */
    fun canBreathe(current: VoiceFabLayout.State): Boolean =
        current != VoiceFabLayout.State.LISTEN_MODE
}
