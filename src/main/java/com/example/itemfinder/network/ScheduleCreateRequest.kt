/*
 * Request body for creating a schedule: title, task type and cron are required; enabled defaults
 * to true and the rest to null.
 */
package com.example.itemfinder.network

data class ScheduleCreateRequest(
    val title: String,
    val taskType: String,
    val cronExpression: String,
    val enabled: Boolean = true,
    val description: String? = null,
    val itemIds: List<String>? = null,
    val notificationSettings: ScheduleNotificationSettings? = null,
)
