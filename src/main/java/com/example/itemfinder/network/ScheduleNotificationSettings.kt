/*
 * Optional reminder settings shared by schedule create requests and responses; every field may be
 * null.
 */
package com.example.itemfinder.network

data class ScheduleNotificationSettings(
    val sound: Boolean? = null,
    val vibrate: Boolean? = null,
    val advanceMinutes: Int? = null,
)
