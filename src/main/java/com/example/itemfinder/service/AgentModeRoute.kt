/*
 * Turns the user's mode and the server's availability list into the mode value to request, the
 * settings options and the summary text, and maps backend error codes to messages. summary builds
 * on options and requestedMode, so those two must agree on what counts as available.
 */
package com.example.itemfinder.service

import com.example.itemfinder.network.AgentAvailability

/**
 * 代理档路由。把用户选的 [AgentMode] + 服务端授权白名单，折算成发给服务端的 mode wire；
 * 以及把后端 error_code 翻成用户提示。纯逻辑，JVM 可测。
 */
object AgentModeRoute {

    /**
     * 当前档应发给服务端的 mode wire；返回 null = 不覆写 mode。
     *
     * - [AgentMode.MINIMAL] 恒返回 null（不发 mode）。
     * - [AgentMode.SOLO]/[AgentMode.AUTO] 若白名单未授权 → 不覆写；
     *   solo 未授权但 auto 授权 → 回落 "auto"。**宁可不覆写也不发一个必被拒的值**。
     */
    fun requestedMode(preferred: AgentMode, availability: AgentAvailability?): String? {
        if (preferred == AgentMode.MINIMAL) return null
        // Without availability, no mode is requested at all, even for AUTO.
        if (availability == null) return null // 白名单未到：不覆写
        return when {
            availability.supports(preferred.wire) -> preferred.wire
            // Only SOLO falls back. SOLO unsupported with auto supported gives "auto", while AUTO
            // unsupported gives null rather than a refused value.
            preferred == AgentMode.SOLO && availability.supports(AgentMode.AUTO.wire) -> AgentMode.AUTO.wire
            else -> null
        }
    }

    /**
     * 档位设置项整体可见性：白名单未到时整项隐藏；白名单到了后仅当服务端授权
     * auto/solo **任一**能力时显示。
     */
    fun settingsVisible(availability: AgentAvailability?): Boolean =
        availability != null &&
            (availability.supports(AgentMode.AUTO.wire) || availability.supports(AgentMode.SOLO.wire))

    /** 设置页选项展示：AUTO/SOLO 由 [availability] 放行；MINIMAL 恒可选。 */
    data class Option(val mode: AgentMode, val enabled: Boolean)

    /**
     * MINIMAL is always enabled. AUTO and SOLO need availability that supports their wire, so null
     * availability disables both.
     */
    fun options(availability: AgentAvailability?): List<Option> =
        AgentMode.entries.map { mode ->
            val enabled =
                if (mode == AgentMode.MINIMAL) true else availability?.supports(mode.wire) ?: false
            Option(mode, enabled)
        }

    // ---- 错误文案 ----

    /** 「用户额度已用完」错误码。 */
    const val QUOTA_EXHAUSTED_CODE = 6004
    const val QUOTA_EXHAUSTED_REPLY = "今日次数已用完。简单的话可以在设置里改用「快速」，或者明天再试"

    /**
     * 后端错误转用户可读提示。6004 → 指向快速档/明天；其他错误 → 非空白的 message 原样返回，否则通用提示。
     */
    fun errorText(code: Int?, message: String?): String =
        when (code) {
            // Code 6004 ignores message. For other codes, a null or blank message gives the
            // generic text.
            QUOTA_EXHAUSTED_CODE -> QUOTA_EXHAUSTED_REPLY
            else -> message?.takeIf { it.isNotBlank() } ?: "处理失败"
        }

    /** 设置页档位说明（按白名单给覆写提示）。 */
    fun summary(preferred: AgentMode, availability: AgentAvailability?): String {
        // first cannot throw here, because options returns an entry for every mode.
        val opt = options(availability).first { it.mode == preferred }
        if (opt.enabled) return preferred.label
        // 白名单里没有这个档：若实际回落 auto，在标签里点明。
        val routed = requestedMode(preferred, availability)
        // For example, SOLO with only auto supported shows the fallback note. With neither
        // supported, or null availability, it shows just the unavailable note.
        return if (routed == AgentMode.AUTO.wire) "${preferred.label}（暂不可用，先按自动处理）" else "${preferred.label}（暂不可用）"
    }
}
