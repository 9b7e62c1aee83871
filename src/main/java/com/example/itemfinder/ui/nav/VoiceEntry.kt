/*
 * Sends a single intent to MainActivity that carries a true listening flag and a source string,
 * which defaults to SOURCE_HOME; the caller passes its own Activity as the context.
 */
package com.example.itemfinder.ui.nav

import android.app.Activity
import android.content.Intent
import com.example.itemfinder.MainActivity

/**
 * Starts voice entry by relaunching [MainActivity] over the existing task with
 * [EXTRA_START_LISTENING] set, tagged with the screen it came from.
 */
object VoiceEntry {

    const val EXTRA_START_LISTENING = "com.example.itemfinder.extra.START_LISTENING"

    /** Which screen the voice session was started from. */
    const val EXTRA_SOURCE = "com.example.itemfinder.extra.VOICE_SOURCE"
    const val SOURCE_HOME = "home"
    const val SOURCE_LIST = "list"

    fun startListening(from: Activity, source: String = SOURCE_HOME) {
        from.startActivity(Intent(from, MainActivity::class.java).apply {
            // With both flags set, an existing MainActivity in the task has the activities above
            // it finished and receives this intent through onNewIntent instead of being recreated.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra(EXTRA_START_LISTENING, true)
            putExtra(EXTRA_SOURCE, source)
        })
    }
}
