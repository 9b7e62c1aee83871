package com.example.itemfinder.network

/**
 * 定时更新请求
 */
data class ScheduleUpdateRequest(
    val title: String? = null,
    val description: String? = null,
    val taskType: String? = null,
    val cronExpression: String? = null,
    val enabled: Boolean? = null,
    val itemIds: List<String>? = null,
    val notificationSettings: ScheduleNotificationSettings? = null
)
