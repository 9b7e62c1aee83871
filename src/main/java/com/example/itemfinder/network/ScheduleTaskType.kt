/*
 * String values for the taskType field of schedule requests; each value equals its constant's
 * name, so it matches the name exactly.
 */
package com.example.itemfinder.network

/** 日程任务类型常量 */
object ScheduleTaskType {
    const val INVENTORY_CHECK = "INVENTORY_CHECK"   // 提醒盘点
    const val MAINTENANCE     = "MAINTENANCE"       // 保养提醒
    const val EXPIRY_WARNING  = "EXPIRY_WARNING"    // 有效期预警
    const val CLEANUP         = "CLEANUP"           // 清理提醒
    const val CUSTOM          = "CUSTOM"            // 自定义
}
