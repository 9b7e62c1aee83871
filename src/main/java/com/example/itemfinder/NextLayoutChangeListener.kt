/*
 * One-shot layout listener that, after the next layout pass, resumes a focus scroll on the item
 * list if the same item is still pending at the same index.
 */
package com.example.itemfinder

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

class NextLayoutChangeListener(
    private val activity: ItemListActivity,
    private val itemId: String,
    private val index: Int,
    private val layoutManager: LinearLayoutManager,
    private val startedAt: Long,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Removed first so it fires only once, even when the scroll is not resumed.
        v.removeOnLayoutChangeListener(this)
        // Skipped if the screen is gone, another item is pending, or the item moved, since the
        // saved index would be stale.
        if (!activity.isDestroyed &&
            activity.pendingFocusItemId == itemId &&
            activity.adapter.indexOfItem(itemId) == index
        ) {
            activity.startFocusScroll(layoutManager, index, startedAt, true)
        }
    }
}
