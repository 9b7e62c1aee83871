/*
 * Groups the feedback signal names as compile-time string constants for shared use.
 */
package com.example.itemfinder.network

/** 反馈信号词表 */
object FeedbackSignal {
    const val OPENED_LIST = "opened_list"
    const val EDIT = "edit"
    const val UNDO = "undo"
    const val DELETE = "delete"
    const val REQUERY = "requery"
}
