/*
 * Holds the text rules for saving a thing before its place is known: a null or blank location
 * counts as pending and shows as LABEL, and knownLocations ranks places by use. The remaining
 * members handle the user's wording and the reply. All members are pure functions over strings and
 * lists with no shared state, so call order does not matter. Ties in knownLocations keep
 * first-seen order.
 */
package com.example.itemfinder.service

/**
 * Android-free logic for the "save the object first, fill in the location later" flow.
 *
 * A record saved without a location has a null or blank location; everything a user sees shows
 * [LABEL] instead.
 */
object PendingLocation {

    /** What the user is asked to supplement — not a failure, just unknown so far. */
    const val LABEL = "待补充"

    /** Shown where a thing's location has not been recorded yet. */
    const val NOT_RECORDED = "还没记位置"

    /** Default number of distinct known locations returned by [knownLocations]. */
    const val KNOWN_LOCATION_LIMIT = 20

    /** A record with no location yet is identified by a null or blank location. */
    fun isPending(location: String?): Boolean = location.isNullOrBlank()

    /** The text a user sees for [location]: the trimmed place, or [LABEL]. */
    fun display(location: String?): String =
        if (isPending(location)) LABEL else location!!.trim()

    /**
     * Distinct non-empty locations after trimming, most-used first, at most [limit] of them.
     */
    fun knownLocations(locations: List<String?>, limit: Int = KNOWN_LOCATION_LIMIT): List<String> =
        locations
            .mapNotNull { it?.trim() }
            .filter { it.isNotEmpty() }
            .groupingBy { it }
            .eachCount()
            .entries
            .sortedByDescending { it.value }
            .take(limit)
            .map { it.key }

    /** Longest first so "帮我记一下" is not reduced to a stray "一下". */
    private val RECORD_PREFIXES = listOf(
        "帮我记录一下", "帮我记一下", "帮我记下", "帮我记住",
        "记录一下", "记一下", "记下来", "记下", "记住",
    )

    /** Strips a leading record verb so only the object name remains. */
    fun stripRecordVerb(text: String): String {
        var s = text.trim()
        // Only one prefix is removed, the first in list order that matches, so a longer prefix
        // listed before its shorter tail wins.
        RECORD_PREFIXES.firstOrNull { s.startsWith(it) }?.let {
            // Full-width and ASCII colons and commas and spaces left after the verb are trimmed,
            // but only when a prefix matched.
            s = s.removePrefix(it).trimStart('：', ':', '，', ',', ' ')
        }
        return s
    }

    /**
     * Cheap record-vs-question guard: true when the text mentions `放在`/`放到`, starts with a record
     * verb, or contains `记录`.
     */
    fun looksLikeRecord(text: String): Boolean {
        if ("放在" in text || "放到" in text) return true
        // Prefixes are tested on trimmed text, but the contained-word test matches anywhere, so a
        // question that contains that word also counts as a record.
        return RECORD_PREFIXES.any { text.trim().startsWith(it) } || "记录" in text
    }

    /** The confirmation sentence a record is answered with. */
    fun recordedReply(names: List<String>): String =
        if (names.size == 1) "已记下「${names.first()}」，位置待补充"
        else "已记下 ${names.size} 件：${names.joinToString("、")}，位置待补充"
}
