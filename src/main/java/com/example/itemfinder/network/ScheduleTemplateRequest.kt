package com.example.itemfinder.network

/**
 * 定时模板请求
 */
data class ScheduleTemplateRequest(
    val title: String? = null,
    val description: String? = null,
    val taskType: String? = null,
    val cronExpression: String? = null,
    val enabled: Boolean? = null
)
