package com.example.itemfinder.ui.viewmodel

/**
 * 聊天消息数据类，表示会话中的一条消息记录。
 *
 * <p>支持用户消息、系统回复和错误信息三种形态。</p>
 *
 * @property content 消息文本内容。
 * @property isUser 是否为用户发送的消息（true 用户消息/false 系统回复）。
 * @property isError 是否为错误消息。
 * @property timestamp 消息创建时间戳。
 */
data class ChatMessage(
    val content: String,
    val isUser: Boolean,
    /**
     * 该条反馈是否在系统范围内，默认 true。
     */
    val inScope: Boolean = true,
    /**
     * 关联的需求 id，可为空。
     */
    val featureRequestId: String? = null,
    val isError: Boolean = false,
    val timestamp: Long = System.currentTimeMillis()
)
