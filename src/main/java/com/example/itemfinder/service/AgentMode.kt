/*
 * Defines the three agent modes, each with the mode value sent to the server and its settings-page
 * text. parse maps a stored or received value back to a mode.
 */
package com.example.itemfinder.service

/**
 * 代理档。**用户可选**，[wire] 为发给服务端的 `mode` 值，[label]/[description] 供设置页展示。
 *
 * - [AUTO]（自动，推荐）：简单的话马上办，复杂的自动仔细处理。
 * - [MINIMAL]（快速）：只做快速识别；复合指令一次只做一件。
 * - [SOLO]（细心）：每句话都仔细处理，能一次做好几件事，会慢一些。
 */
enum class AgentMode(val wire: String, val label: String, val description: String) {
    AUTO(
        wire = "auto",
        label = "自动（推荐）",
        description = "简单的话马上办，复杂的自动仔细处理",
    ),
    MINIMAL(
        wire = "minimal",
        label = "快速",
        description = "只做快速识别，最快、最省次数；复合指令一次只做一件",
    ),
    SOLO(
        // 前端叫「细心」；wire 值为 "solo"。
        wire = "solo",
        label = "细心",
        description = "每句话都仔细处理，能一次做好几件事，会慢一些；每句按实际处理步数扣次数，通常 2–6 次",
    );

    /**
     * parse compares case-insensitively, so "SOLO" gives SOLO, while null, empty or unknown values
     * all give AUTO.
     */
    companion object {
        /** 解析 wire 值（忽略大小写）；未知或缺省回落 [AUTO]（默认推荐档）。 */
        fun parse(wire: String?): AgentMode =
            entries.firstOrNull { it.wire.equals(wire, ignoreCase = true) } ?: AUTO
    }
}
