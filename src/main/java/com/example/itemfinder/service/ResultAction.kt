package com.example.itemfinder.service

/**
 * 结果区按钮上的一个动作；[holdOnScreen] 表示执行时结果是否留在屏上。
 */
class ResultAction(val label: String, val holdOnScreen: Boolean = false)
