/*
 * Forwards touches in its bounds to the target only while the target is visible. While the target
 * is hidden, it consumes nothing and sends the target a cancel instead.
 */
package com.example.itemfinder.ui.widget

import android.graphics.Rect
import android.view.MotionEvent
import android.view.TouchDelegate
import android.view.View

internal class VisibleOnlyTouchDelegate(
    bounds: Rect,
    private val target: View,
) : TouchDelegate(bounds, target) {

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (target.visibility == View.VISIBLE) return super.onTouchEvent(event)
        // A new gesture that starts while the target is hidden is never delegated.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) return false

        val cancel = MotionEvent.obtain(event).apply { action = MotionEvent.ACTION_CANCEL }
        try {
            // End the target's touch stream with a cancel while it is hidden.
            super.onTouchEvent(cancel)
        } finally {
            cancel.recycle()
        }
        return false
    }
}
