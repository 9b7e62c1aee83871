/*
 * Tracks per-item save state so overlapping card saves can run at once yet settle on the newest
 * result. submit hands out a globally increasing sequence, and each save must later report exactly
 * once through succeeded or failed. finish counts those reports down and drops the item's track
 * when none remain, discarding its confirmed item and failure flag. The rollback passed to an
 * item's first pending submit is its baseline until a success replaces it.
 */
package com.example.itemfinder.service

import com.example.itemfinder.data.entity.Item

/**
 * Coalesces successive card edits against the "latest write wins" contract,
 * without serializing the saves. Each edit submitted while one is in flight
 * for the same item bumps the target sequence instead of chaining behind the
 * pending write.
 *
 * A success commits only when it is newer than the last confirmed result;
 * older overlapping results are ignored. A discarded target that failed does
 * not advance [confirmed].
 *
 * Not thread-safe.
 */
class QueryCardSaves {

    /**
     * confirmedSeq starts at 0 and sequences start at 1, so any first success commits.
     */
    private class Track(
        var latest: Long,
        var inFlight: Int,
        var confirmed: Item,
        var confirmedSeq: Long,
        var skippedFailure: Boolean = false
    )

    /** What to roll the card back to when the latest save fails. */
    data class Failure(val restore: Item?, val earlierFailed: Boolean)

    private var nextSeq = 0L

    private val tracks = mutableMapOf<String, Track>()

    /** Allocate a sequence number for an edit; it becomes the item's latest. */
    fun submit(itemId: String, rollback: Item): Long {
        // Shared across all items, so one item's sequences increase but are not consecutive.
        val seq = ++nextSeq
        val track = tracks[itemId]
        if (track == null) {
            tracks[itemId] =
                Track(latest = seq, inFlight = 1, confirmed = rollback, confirmedSeq = 0L)
        } else {
            track.latest = seq
            track.inFlight++
        }
        return seq
    }

    /** A save for [seq] confirmed: commit it if it is newer than the last confirmed result. */
    fun succeeded(itemId: String, seq: Long, saved: Item) {
        val track = tracks[itemId] ?: return
        // Out-of-order completions: if seq 2 commits first, a later success for seq 1 fails this
        // check and is ignored, yet still counts down.
        if (seq > track.confirmedSeq) {
            track.confirmed = saved
            track.confirmedSeq = seq
        }
        finish(itemId, track)
    }

    /**
     * A save for [seq] failed. Discard only its local target. If no newer edit
     * replaced it, preserve the last confirmed item and report whether any
     * discarded write failed.
     */
    fun failed(itemId: String, seq: Long): Failure {
        val track = tracks[itemId] ?: return Failure(null, false)
        // Example: saves 1 and 2 pending; seq 1 fails, so only the flag is set; seq 2 then fails
        // and gets the first rollback with earlierFailed true.
        val failure = if (track.latest == seq) {
            Failure(restore = track.confirmed, earlierFailed = track.skippedFailure)
        } else {
            track.skippedFailure = true
            Failure(restore = null, earlierFailed = false)
        }
        finish(itemId, track)
        return failure
    }

    fun inFlight(itemId: String): Boolean = tracks.containsKey(itemId)

    fun anyInFlight(): Boolean = tracks.isNotEmpty()

    private fun finish(itemId: String, t: Track) {
        t.inFlight--
        if (t.inFlight <= 0) tracks.remove(itemId)
    }
}
