package com.example.itemfinder.network

/** AI 今日已用/上限 */
data class AiUsageTodayResponse(
    val count: Int,
    val cost: Double,
    val limit: Int
)
