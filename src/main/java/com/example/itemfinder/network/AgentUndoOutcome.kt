package com.example.itemfinder.network

/** 回滚一次写操作的结果 */
data class AgentUndoOutcome(
    val total: Int,
    val undone: Int,
    val merged: Int,
    val stale: Int,
    val partial: Int,
    val failed: Int,
    val names: List<String>
)
