/*
 * Maps intent codes to display labels and falls back to a fixed label.
 */
package com.example.itemfinder.service

import java.util.Locale

object IntentCodeLabel {
    const val FALLBACK = "语音操作"

    /**
     * Display labels for intent codes; unknown codes use [FALLBACK].
     */
    private val labels = mapOf(
        "RECORD_LOCATION" to "记录位置",
        "QUERY_LOCATION" to "查询位置",
        "UPDATE_LOCATION" to "更新位置",
        "DELETE_ITEM" to "删除物品",
        "QUERY_CATEGORY" to "查询类别",
        "CONSULT_ITEMS" to "物品咨询",
        "UPDATE_ITEM_STATE" to "物品状态"
    )

    /**
     * Trims and uppercases with Locale.ROOT, so " query_location " matches; null, blank or unknown
     * codes give FALLBACK.
     */
    fun of(code: String?): String = code?.trim()?.uppercase(Locale.ROOT)?.let(labels::get) ?: FALLBACK

    fun of(type: IntentRecognitionService.IntentType): String = of(type.name)
}
