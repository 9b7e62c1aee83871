/*
 * Each claim increments a counter and returns the new value, so only the latest claimant owns the
 * screen; the initial 0 never owns it.
 */
package com.example.itemfinder.service

/**
 * 结果页画面由哪次事件接手。新事件认主后，旧事件即失主。
 */
class ResultScreenOwner {

    private var latest = NOT_ON_SCREEN

    /** 认主，返回新的代号。 */
    fun claim(): Long = ++latest

    /** 该代号是否为当前画面的主人。 */
    fun owns(gen: Long): Boolean = gen != NOT_ON_SCREEN && gen == latest

    companion object {
        /** 初值，表示未认主。 */
        const val NOT_ON_SCREEN = 0L
    }
}
