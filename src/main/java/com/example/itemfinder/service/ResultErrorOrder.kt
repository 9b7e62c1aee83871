/*
 * One counter stamps both results and errors, so the latest stamps show arrival order; both start
 * at 0, so errorIsStale starts false.
 */
package com.example.itemfinder.service

/**
 * 按到达顺序给结果与错误编号，用来判断错误是否早于最近一次结果。
 */
class ResultErrorOrder {

    private var seq = 0L
    private var resultSeq = 0L
    private var errorSeq = 0L

    fun onResult() {
        resultSeq = ++seq
    }

    fun onError() {
        errorSeq = ++seq
    }

    /** 最近一次错误早于最近一次结果时为 true。 */
    val errorIsStale: Boolean get() = errorSeq < resultSeq
}
