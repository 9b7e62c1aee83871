/*
 * One result for the home screen's result area: the reply text, its heading, an optional action
 * button, and the query cards that ride on a query reply. Held query results are stored as Gson
 * JSON by HeldQueryResultCodec, so the fields stay plain values.
 */
package com.example.itemfinder.service

import com.example.itemfinder.data.entity.Item

/**
 * 结果区的一条处理结果。
 *
 * [isQueryResult] 的结果停留更久并可暂停；[isConversationResult] 的结果在拾音模式下有宽限期；
 * [action] 是结果区按钮上的动作（如补救“没听对？仔细处理一下”）。
 */
data class ProcessedResult(
    val text: String,
    val isQueryResult: Boolean = false,
    val isConversationResult: Boolean = false,
    val heading: ResultHeading = ResultHeading.DONE,
    val action: ResultAction? = null,
    val queryCards: List<Item> = emptyList(),
)
