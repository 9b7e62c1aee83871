package com.example.itemfinder.network

/**
 * VisionItemResponse — 视觉识别响应（含位置线索）
 */
data class VisionItemResponse(
    /** 识别到的物品列表 */
    val items: List<RecognizedItem>? = null,
    /** 从图片识别的位置线索（如"桌子上"、"台灯旁边"等） */
    val imageLocationGuess: String? = null,
    /** 没有识别到物品 */
    val empty: Boolean = false,
    /** 未识别原因（empty时可能提供） */
    val reason: String? = null,
    /** 是否降级模式 */
    val degraded: Boolean = false
)
