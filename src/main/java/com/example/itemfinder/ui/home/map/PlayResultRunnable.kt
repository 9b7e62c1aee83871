/*
 * Calls renderer.playResult(true) only while the renderer is in RESULT and played is false; in any
 * other state the run does nothing.
 */
package com.example.itemfinder.ui.home.map

import android.view.View
import com.example.itemfinder.ui.home.HomePhase

/** Plays the result animation before the next draw if still in the result phase and not yet played. */
internal class PlayResultRunnable(
    private val view: View,
    private val renderer: MapHomeRenderer,
) : Runnable {
    override fun run() {
        if (renderer.phase == HomePhase.RESULT && !renderer.played) renderer.playResult(true)
    }
}
