/*
 * Serializes access-token refreshes behind one shared monitor. refresh reads the stored
 * credential, passes its token to a caller-supplied fetch, and writes the result back only if the
 * store confirms that credential is still current. An exception or a null from fetch becomes
 * Failed carrying the origin, so callers branch on the sealed Outcome instead of catching.
 * TransientCooldown wraps fetch through guard and learns from each Outcome through record.
 * fetchFromServer is the HTTP fetch: 401/403 throw RefreshRejectedException, and other non-success
 * responses return null.
 */
package com.example.itemfinder.network

import android.util.Log

import com.example.itemfinder.auth.RefreshOrigin
import com.example.itemfinder.auth.RefreshSessionStore
import com.example.itemfinder.config.ServerConfig

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * 刷新 access token 的收敛点：所有刷新路径都在 [lock] 下串行，以存储中的借据（[RefreshOrigin]）
 * 为准发起刷新，再由 [RefreshSessionStore.saveRefreshedAuthInfo] 核对借据是否仍是刷新前那一把后
 * 落盘新借据；若其间已被换走，返回 [Outcome.SessionChanged]、不把本轮结果写回。
 *
 * 调用方可见契约：
 * 1. [fetch] 在调用方所在线程、持有刷新锁时执行；如果当前线程还持有其他对象的监视器，
 *    等待刷新锁的一方与持锁发请求的一方可能形成死锁。
 * 2. [Outcome.SessionChanged] 只表示本轮不覆盖当前借据。
 *
 * [fetch] 由调用方注入真正的刷新调用（例如 [fetchFromServer]）。
 */
object TokenRefresher {
    private const val TAG = "TokenRefresher"

    /** 刷新与冷却共用的串行锁。 */
    val lock = Any()

    /**
     * 刷新结果对调用方可见的全部状态，调用方按状态分支。
     */
    sealed class Outcome {
        data class Refreshed(val userId: String, val tokens: Tokens) : Outcome()

        /**
         * [fetch] 拿到了 access，但存储中的借据已被并发刷新（或重登）换走
         * （[RefreshSessionStore.saveRefreshedAuthInfo] 校验落空），本轮不写回。
         */
        object SessionChanged : Outcome()

        /** 取不到 refreshToken 借据，本轮不刷新。 */
        object NoRefreshToken : Outcome()

        /**
         * [fetch] 未拿到新 access：返回空（[cause] 为 null）或抛出异常（[cause]）。
         * [origin] 标出本轮刷新锚定的借据。
         */
        data class Failed(val origin: RefreshOrigin, val cause: Exception?) : Outcome() {
            /** refreshToken 被服务器拒绝（401/403）。 */
            val rejected: Boolean get() = cause is RefreshRejectedException
        }
    }

    /**
     * 标准刷新步骤（读出借据→[fetch]→落盘），在刷新锁内执行，避免多请求同时起刷新。
     */
    fun refresh(
        store: RefreshSessionStore,
        fetch: (refreshToken: String) -> Tokens?,
    ): Outcome = synchronized(lock) {
        // Reading the origin inside the lock means a caller that waited here sees any credential
        // that a preceding refresh already saved.
        val origin = store.refreshOrigin() ?: return Outcome.NoRefreshToken
        val fetched = try {
            fetch(origin.refreshToken)
        } catch (e: Exception) {
            // Any Exception, including RefreshRejectedException and CoolingDownException from a
            // guarded fetch, becomes Failed instead of propagating; throwables that are not
            // Exception still escape.
            return Outcome.Failed(origin, e)
        }
        if (fetched == null) return Outcome.Failed(origin, null)
        // 返回的 refreshToken 为空时沿用旧借据，避免写入空 refreshToken。
        val tokens = if (fetched.refreshToken.isEmpty()) {
            // Example: the origin token is A and the server returns access X with an empty
            // refreshToken, so A is saved again alongside X.
            fetched.copy(refreshToken = origin.refreshToken)
        } else {
            fetched
        }
        // A false result means the store's check against origin failed, and the new access token
        // is not returned to the caller.
        return if (store.saveRefreshedAuthInfo(origin, tokens.accessToken, tokens.refreshToken, tokens.expiresAt)) {
            Outcome.Refreshed(origin.userId, tokens)
        } else {
            Outcome.SessionChanged
        }
    }

    /**
     * 瞬时故障冷却：刷新因瞬时故障失败（[Outcome.Failed] 且非服务器拒绝）时记住这把借据，
     * [durationMillis] 内同一借据不再重刷，命中时抛 [CoolingDownException]。
     * 刷新成功或服务器拒绝时解除冷却。
     *
     * @param nanoTime 可注入的时钟，默认 [System.nanoTime]。
     */
    class TransientCooldown(
        private val durationMillis: Long,
        private val nanoTime: () -> Long = System::nanoTime,
    ) {
        /**
         * Only one token is remembered at a time, so a transient failure on a different token
         * replaces it.
         */
        private var failedRefreshToken: String? = null
        private var failedAt = 0L

        /**
         * 返回包装后的 [fetch]：refreshToken 处于冷却窗内时抛 [CoolingDownException]，
         * 否则调用 [fetch]。
         */
        fun guard(fetch: (refreshToken: String) -> Tokens?): (refreshToken: String) -> Tokens? =
            { refreshToken ->
                if (isCoolingDown(refreshToken)) throw CoolingDownException()
                fetch(refreshToken)
            }

        /** 这把借据是否仍在瞬时故障冷却窗内——窗口 [durationMillis] 耗尽后即放行重刷。 */
        fun isCoolingDown(refreshToken: String): Boolean = synchronized(lock) {
            // Example: with durationMillis 5000 and a failure recorded at t, a check at t+3 s is
            // true for that token and false for any other. With durationMillis 0 this is never
            // true. The monitor is reentrant, so a guarded fetch already running inside refresh
            // does not block here.
            refreshToken == failedRefreshToken &&
                (nanoTime() - failedAt) < TimeUnit.MILLISECONDS.toNanos(durationMillis)
        }

        /** 用 [refresh] 的结果驱动冷却窗开合。 */
        fun record(outcome: Outcome): Unit = synchronized(lock) {
            when (outcome) {
                is Outcome.Failed -> {
                    val cause = outcome.cause
                    when {
                        // 命中冷却直接跳过——不得再写冷却，
                        // 否则每跳一层就把冷却时刻往后推一次，窗口就永远耗不尽。
                        cause is CoolingDownException -> Unit
                        // 服务器拒绝：不冷却。
                        outcome.rejected -> failedRefreshToken = null
                        // 瞬时故障：按原始借据冷却。
                        else -> {
                            // The window is keyed on the origin's token, which is the token guard
                            // sees on the next refresh unless the store changes it.
                            failedRefreshToken = outcome.origin.refreshToken
                            failedAt = nanoTime()
                        }
                    }
                }
                // 刷新成功：解除冷却。
                is Outcome.Refreshed -> failedRefreshToken = null
                is Outcome.NoRefreshToken, is Outcome.SessionChanged -> Unit
            }
        }
    }

    /** 命中冷却窗时由 [TransientCooldown.guard] 抛出——不得写冷却记录。 */
    class CoolingDownException : Exception("刷新 token 暂时失败后冷却中，本次不重刷") {
        // 不需要堆栈
        override fun fillInStackTrace(): Throwable = this
    }

    /**
     * 服务器拒绝 refreshToken（HTTP 401/403），由 [fetchFromServer] 抛出；
     * 区别于网络/5xx 等瞬时故障（抛出其他异常或返回 null）。
     */
    class RefreshRejectedException(val code: Int) : Exception("refreshToken 被拒: HTTP $code")

    /** 一次刷新拿到的完整新借据。 */
    data class Tokens(
        val accessToken: String,
        val refreshToken: String,
        val expiresAt: Long,
    )

    /**
     * 真正的刷新 HTTP 实现：POST `users/refresh`，成功返回新借据，非成功响应或缺少 access 返回空。
     * 经 [ClientLocaleHeaders.applyTo] 处理请求头。
     * 401/403 抛 [RefreshRejectedException]，网络/解析异常直接向上抛出。
     * 不触碰存储中的借据——是否写入由 [refresh] 经 [RefreshSessionStore] 决定。
     */
    fun fetchFromServer(refreshToken: String): Tokens? {
        val json = JSONObject().apply {
            put("refreshToken", refreshToken)
        }
        val request = Request.Builder()
            .url(ServerConfig.BASE_URL + "users/refresh")
            .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .let(ClientLocaleHeaders::applyTo)
            .build()

        /**
         * A new client is built on every call. When this runs as fetch inside refresh, a stalled
         * server can hold the lock for about 10 s to connect plus up to 30 s between reads.
         */
        val client = OkHttpClient.Builder()
            .connectTimeout(10_000L, TimeUnit.MILLISECONDS)
            .readTimeout(30_000L, TimeUnit.MILLISECONDS)
            .build()
        client.newCall(request).execute().use { response ->
            // 401/403 = 服务器明确拒绝借据，区别于 5xx/网络故障。
            if (response.code == 401 || response.code == 403) {
                // These codes are checked before isSuccessful so that they reach record as a
                // rejection, which clears the window instead of starting one.
                throw RefreshRejectedException(response.code)
            }
            if (!response.isSuccessful) {
                Log.w(TAG, "刷新 token 请求失败: ${response.code}")
                // A null here makes refresh return Failed with no cause, which record treats as
                // transient and uses to start a cooldown.
                return null
            }
            val body = response.body?.string() ?: return null
            // The expected body is an object whose data member holds accessToken, refreshToken and
            // expiresAt. A body that is not JSON throws JSONException out of this method.
            val data = JSONObject(body).optJSONObject("data") ?: return null
            val access = data.optString("accessToken", "")
            if (access.isEmpty()) return null
            // A missing refreshToken becomes empty, which refresh replaces with the old token. A
            // missing expiresAt becomes 0.
            return Tokens(
                accessToken = access,
                refreshToken = data.optString("refreshToken", ""),
                expiresAt = data.optLong("expiresAt", 0L),
            )
        }
    }
}
