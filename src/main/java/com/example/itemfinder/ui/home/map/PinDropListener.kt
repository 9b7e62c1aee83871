/*
 * After a pin drop finishes, releases the held count for this room key, animates the cell to the
 * room's current count and refreshes the stats.
 */
package com.example.itemfinder.ui.home.map

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/** 핀 드롭이 끝나면 보류한 방 개수를 풀고 갱신한다. 취소된 경우엔 아무것도 하지 않는다. */
internal class PinDropListener(
    private val key: String?,
    private val renderer: MapHomeRenderer,
    private val cell: RoomCellView,
) : AnimatorListenerAdapter() {
    /**
     * Android also calls onAnimationEnd after a cancel, and this flag lets onAnimationEnd tell
     * that apart from a natural finish.
     */
    private var canceled = false
    override fun onAnimationCancel(animation: Animator) {
        canceled = true
    }

    override fun onAnimationEnd(animation: Animator) {
        if (canceled) return
        // A null key skips the removal, but the count and stats still update.
        key?.let { renderer.countHeld.remove(it) }
        cell.room?.let { cell.showCount(it.count, animate = true) }
        renderer.renderStats()
    }
}
