package com.example.itemfinder.network

/**
 * agent 可用性：声明了哪些 mode、默认 mode 与缓存 ttl。
 *
 * [modes] 是服务端当下能力的原样快照：本类不硬编码 mode 名，调用方以 [modes] 为真源。
 */
data class AgentAvailability(
    val modes: List<String>,
    val default: String?,
    val ttlSeconds: Int?
) {
    /** 是否声明支持 [mode]（大小写不敏感）；空集→false。 */
    fun supports(mode: String): Boolean = modes.any { it.equals(mode, ignoreCase = true) }
}
