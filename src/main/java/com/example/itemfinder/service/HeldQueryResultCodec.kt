/*
 * Stores a held query result as Gson JSON and rebuilds it, refusing oversized output when encoding
 * and anything incomplete when decoding.
 */
package com.example.itemfinder.service

import com.example.itemfinder.data.entity.Item
import com.google.gson.Gson

/**
 * Encodes a held query result to JSON and restores it. Oversized results are not encoded, and
 * malformed or incomplete payloads are not restored.
 */
object HeldQueryResultCodec {

    private val gson = Gson()

    /**
     * Measured in UTF-16 chars of the JSON; a longer encoding returns null, so nothing is held.
     */
    const val MAX_JSON_LENGTH = 20_000

    fun encode(result: ProcessedResult): String? {
        val json = gson.toJson(result)
        return if (json.length <= MAX_JSON_LENGTH) json else null
    }

    /**
     * Returns null unless the payload parses into a query result with text, cards and fully
     * populated items. A missing heading is filled in from whether any cards were found.
     */
    fun decode(json: String?): ProcessedResult? {
        if (json.isNullOrEmpty()) return null
        // Malformed JSON throws and becomes null here; a whitespace-only payload parses to null
        // and is rejected too.
        val decoded = runCatching {
            gson.fromJson(json, ProcessedResult::class.java)
        }.getOrNull() ?: return null
        // Gson fills objects by reflection, so fields typed non-null can still arrive null; these
        // checks catch that before the result is used.
        if (
            decoded.text == null ||
            decoded.queryCards == null ||
            !decoded.isQueryResult ||
            decoded.queryCards.any { item -> item == null || !item.hasNonNullFields() }
        ) return null
        // Example: an empty card list with no heading is given DONE.
        return if (decoded.heading != null) decoded
        else decoded.copy(
            heading = if (decoded.queryCards.isNotEmpty()) ResultHeading.FOUND else ResultHeading.DONE
        )
    }

    /**
     * The same reflection concern applies to each Item, and one absent field rejects the whole
     * payload.
     */
    private fun Item.hasNonNullFields(): Boolean =
        id != null && name != null && location != null && category != null && description != null &&
            createTime != null && updateTime != null && createBy != null
}
