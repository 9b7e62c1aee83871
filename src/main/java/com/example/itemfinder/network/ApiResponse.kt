package com.example.itemfinder.network

/**
 * 通用API响应封装
 * @param code 状态码
 * @param message 提示信息
 * @param data 响应数据
 * @param timestamp 时间戳
 * @param traceId 链路追踪ID
 */
data class ApiResponse<T>(
    val code: Int,
    val message: String,
    val data: T?,
    val timestamp: String? = null,
    val traceId: String? = null
)
