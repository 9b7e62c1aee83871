/*
 * Numbers the result rounds within a session, so only the newest round's result is shown and ends
 * processing. begin hands out a round number, and deliveryFor checks it when the result arrives.
 */
package com.example.itemfinder.service

/**
 * 同一会话内多轮结果的投递决策：只有最新一轮的结果会显示并结束处理。
 */
internal class VoiceResultRound {
    private var latest = 0L

    /** [supersedesPrevious]=true 时开启新轮并返回新轮次号（旧轮随之过期）；
     *  false 时返回当前轮次号。 */
    fun begin(supersedesPrevious: Boolean = true): Long {
        // begin(false) joins the current round. After begin() returns 3, begin(false) also returns
        // 3, so both results stay current until the next begin().
        latest += if (supersedesPrevious) 1L else 0L
        return latest
    }

    fun isCurrent(round: Long): Boolean = round == latest

    data class Delivery(val showOnScreen: Boolean, val endProcessing: Boolean)

    /** 过期轮的结果既不显示也不结束处理。 */
    fun deliveryFor(round: Long): Delivery {
        val current = isCurrent(round)
        return Delivery(showOnScreen = current, endProcessing = current)
    }
}
