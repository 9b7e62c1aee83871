/*
 * Keeps one flag that is set when a result card appears and cleared on reset, undo or error; while
 * the flag is set, plain text stays hidden.
 */
package com.example.itemfinder.service

/**
 * 结果卡/纯文本揭露的状态：卡片显示时不再揭露纯文本。
 */
class ResultCardState {

    var cardShown = false
        private set

    /** 新一轮会话开始时归零。 */
    fun reset() {
        cardShown = false
    }

    /** 结果卡已显示。 */
      fun onCardShown() {
        cardShown = true
    }

    /** 记录被撤销，卡片随之撤下。 */
    fun onRecordUndone() {
        cardShown = false
    }

    /** 没有卡片显示时才揭露纯文本。 */
    fun shouldRevealPlainText(): Boolean = !cardShown

    /** 出错时归零。 */
    fun onError() {
        cardShown = false
    }
}
