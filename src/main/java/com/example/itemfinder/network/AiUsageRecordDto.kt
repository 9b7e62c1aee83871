/*
 * Mirrors one AI usage record with token counts, cost, response time and status; every field is
 * nullable, so readers must handle absent values.
 */
package com.example.itemfinder.network

data class AiUsageRecordDto(
    val id: String?,
    val userId: String?,
    val requestId: String?,
    val model: String?,
    val requestType: String?,
    val inputText: String?,
    val outputText: String?,
    val inputTokens: Int?,
    val outputTokens: Int?,
    val totalTokens: Int?,
    val cost: Double?,
    val responseTime: Long?,
    val status: Int?,
    val errorMessage: String?,
    val createTime: String?,
    val updateTime: String?
)
