/*
 * Holds one AgentAvailability result per owner key until its time-to-live runs out. get checks the
 * cache under the small lock, then takes the mutex, checks again and fetches outside the lock. The
 * result is stored only if no invalidate and no owner change happened meanwhile.
 */
package com.example.itemfinder.network

import java.io.IOException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * agent 可用性 TTL 缓存。网络拉取注入 [fetch]，时钟注入 [now]（毫秒），所有者键取 [owner]；
 * 缓存按所有者键区分，键变化时旧结果不再命中。[fetch] 返回 null 不缓存；[fetch] 抛
 * [IOException] 同样返 null 不缓存。用 [mutex] 串行化防重复探测，快速路 `currentOrNull()`
 * 免 mutex 直接返缓存。
 */
class AgentAvailabilityCache(
    private val fetch: suspend () -> AgentAvailability?,
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
    private val owner: () -> Any? = { null },
) {
    private var cached: AgentAvailability? = null
    /** 缓存结果赖以生成的所有者键。 */
    private var cachedOwner: Any? = null
    private var expiresAt: Long = 0L
    // Bumped by invalidate; get compares its snapshot with this value, so a fetch started before
    // an invalidate cannot refill the cache.
    private var generation: Int = 0
    private val mutex = Mutex()
    // 同步块只抓/写这些可见性变量（快、不挂起），挂起的 fetch 绝不进锁。
    private val lock = Any()

    /**
     * 快速路：现缓存仍在 ttl 内则直接返（免 mutex）。复查（双检）：被 mutex 串行化排在后面
     * 的调用方，前一轮刚写缓存就命中——避免连探两次。
     */
    suspend fun get(): AgentAvailability? {
        currentOrNull()?.let { return it }
        return mutex.withLock {
            currentOrNull()?.let { return@withLock it }
            // 发起时快照代数与所有者键；fetch 期间若失效或所有者变化，结果不写入缓存。
            val myGen = synchronized(lock) { generation }
            val startOwner = owner()
            // Only IOException becomes null; other exceptions reach the caller, and withLock still
            // releases the mutex.
            val fetched = try {
                fetch()
            } catch (e: IOException) {
                null // 不可达：绝不缓存
            }
            if (fetched != null) {
                synchronized(lock) {
                    if (myGen == generation && startOwner == owner()) {
                        cached = fetched
                        cachedOwner = startOwner
                        expiresAt = now() + ttlMillis(fetched)
                    }
                }
            }
            fetched
        }
    }

    /** 手动失效：清缓存并换代，使进行中的拉取结果不再写入。 */
    fun invalidate() = synchronized(lock) {
        generation++
        cached = null
    }

    private fun currentOrNull(): AgentAvailability? = synchronized(lock) {
        // Expired or other-owner entries are ignored rather than cleared, and either case sends
        // get to fetch again.
        val hit = cached != null && now() < expiresAt
        if (hit && cachedOwner == owner()) cached else null
    }

    companion object {
        // 无 ttl 或 ttl 不合法（0/负）时的默认值（秒）。
        const val DEFAULT_TTL_SECONDS = 60

        // 取 `ttlSeconds`，无效值落默认值，上限 600 秒，再乘 1000。
        internal fun ttlMillis(a: AgentAvailability): Long {
            // Example: null or 0 gives 60 s, or 60000 ms; 900 is capped to 600, or 600000 ms.
            val sec = a.ttlSeconds?.takeIf { it > 0 } ?: DEFAULT_TTL_SECONDS
            return sec.coerceAtMost(600).toLong() * 1000L
        }
    }
}
