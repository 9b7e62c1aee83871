/*
 * Holds a schedule's data with every field nullable, so callers must handle any missing value;
 * both the createTime/updateTime and createdAt/updatedAt timestamp pairs are kept as plain
 * strings.
 */
package com.example.itemfinder.network

data class ScheduleResponse(
    val id: String?,
    val title: String?,
    val description: String?,
    val taskType: String?,
    val cronExpression: String?,
    val enabled: Boolean?,
    val userId: String?,
    val taskStatus: String?,
    val itemIds: List<String>?,
    val notificationSettings: ScheduleNotificationSettings?,
    val createTime: String?,
    val updateTime: String?,
    val createdAt: String?,
    val updatedAt: String?,
    val lastExecutedAt: String?,
    val nextExecutionAt: String?,
)
