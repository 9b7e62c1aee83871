package com.example.itemfinder.data.entity

/**
 * 查询历史数据实体类
 * 用于记录用户的查询操作
 *
 * @property id 主键ID，默认为0
 * @property query 查询内容
 * @property queryType 查询类型
 * @property queryUser 操作查询的用户名称
 * @property timestamp 查询时间戳，默认为当前系统时间
 */
data class QueryHistory(
    val id: Long = 0,
    val query: String,                          // 查询内容
    val queryType: String,                      // 查询类型
    val queryUser: String,                      // 操作用户
    val timestamp: Long = System.currentTimeMillis()
)
