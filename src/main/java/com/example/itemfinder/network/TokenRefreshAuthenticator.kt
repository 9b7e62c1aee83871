package com.example.itemfinder.network

import android.content.Context
import android.util.Log
import com.example.itemfinder.auth.AuthEventBus
import com.example.itemfinder.auth.AuthStateManager
import com.example.itemfinder.auth.RequestSession
import com.example.itemfinder.auth.SessionToken
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Token 过期自动刷新器。 由 OkHttp 在收到 401 时自动触发。策略：读出当前 refreshToken → 调用
 * `/users/refresh` → 把新 token 存回 → 用新 access token 重发原请求。刷新期间用 [TokenRefresher.lock]
 * 加锁，避免并发请求各自刷新造成 token 互相覆盖、拖死登录态。失败的两类处理——对应
 * [TokenRefresher.Outcome.Failed.rejected]： 1. refreshToken 真失效（[rejected] 为 true，服务端明确拒绝）→
 *    清登录并弹登录页，让用户重新登录 2. 网络/服务端临时错误（[rejected] 为 false）→ 不清登录态、不重发，
 *    原请求照常返回 401。
 *
 * **竞态防护**：请求发起后若会话已变（登出或换号），不会用新会话的 token 重发原请求，只丢弃。 各分支的判定都由纯函数
 * [beforeRefresh] / [replayTokenAfterRefresh] / [giveUpAfterRetry] 给出， [authenticate] 按它们的结果重发或清登录。
 */
class TokenRefreshAuthenticator(private val context: Context) : Authenticator {

    /**
     * OkHttp calls this with the 401 response it just received. Returning a Request makes OkHttp
     * send that request, while returning null passes the 401 back to the caller. The checks run in
     * a fixed order: first the refresh endpoint itself, then the retry count, then a decision made
     * under the lock.
     */
    override fun authenticate(route: Route?, response: Response): Request? {
        // 刷新请求自身返回 401（如 refreshToken 失效）：不再刷新，直接清登录
        if (response.request.url.encodedPath.endsWith("/users/refresh")) {
            Log.w(TAG, "刷新 token 请求本身返回 401，放弃重试")
            // This uses the argumentless clearAuthInfo, so it is not limited to the session the
            // request started under, unlike the session-scoped calls further down.
            clearAuthAndNotify()
            return null
        }

        // 防止同一个请求死循环重试：最多重发一次
        val startedAs = response.request.tag(RequestSession::class.java)
        // The count includes this response plus every priorResponse. The first 401 counts as 1 and
        // proceeds. If the replayed request also gets a 401, it carries one prior response, so the
        // count is 2 and we give up.
        if (responseCount(response) >= 2) {
            Log.w(TAG, "已重试过，放弃")
            // Only the session marker is compared here. The token is ignored, because the request
            // has already been retried once.
            giveUpAfterRetry(startedAs, AuthStateManager.getInstance(context).sessionToken().session).run {
                when (this) {
                    GiveUp.ClearSession -> {
                        // 仍是发起请求时的会话：清登录并提醒登录；
                        // 没清掉但当前已无会话时也补发提醒
                        val cleared =
                                startedAs != null &&
                                        AuthStateManager.getInstance(context)
                                                .clearAuthInfo(startedAs)
                        // ClearSession implies startedAs equals the current session. The prompt is
                        // still posted if clearing returned false but the session has meanwhile
                        // become null.
                        if (cleared || AuthStateManager.getInstance(context).sessionToken().session == null) {
                            AuthEventBus.postLoginRequired()
                        }
                    }
                    GiveUp.LoggedOut -> AuthEventBus.postLoginRequired()
                    GiveUp.Drop ->
                            Log.w(TAG, "重试后会话已变（换号）或无会话标记，只丢弃不清")
                }
            }
            // No new request is built, so OkHttp stops authenticating this chain.
            return null // null 表示放弃重试，原 401 交给调用方
        }

        // 串行化刷新：并发的请求会被阻塞在这里，拿到第一个刷新结果后直接复用
        // 在锁内、每次决策都基于最新内存态判定
        synchronized(TokenRefresher.lock) {
            // State is read inside the lock, so it reflects any refresh that an earlier holder of
            // the lock has already completed.
            val stateManager = AuthStateManager.getInstance(context)
            // Stripping the "Bearer " prefix lets the header be compared with the stored access
            // token. If the header is absent this yields null, so any stored token then counts as
            // newer and leads to WithToken.
            when (val replay = beforeRefresh(
                            startedAs,
                            response.request.header("Authorization")?.removePrefix("Bearer "),
                            stateManager.sessionToken()
                    )
            ) {
                Replay.Drop ->
                        Log.w(TAG, "请求发起后会话已变（换号）或无会话标记，丢弃不重发")
                Replay.LoggedOut -> {
                    Log.w(TAG, "当前未登录，丢弃不重发")
                    AuthEventBus.postLoginRequired()
                }
                is Replay.WithToken -> // a new token appeared; replay with it, still
                        // under lock
                        return response.request.newBuilder()
                        .header("Authorization", "Bearer ${replay.accessToken}")
                        .build()
                Replay.Refresh -> {
                    // 只有服务端明确拒绝才登出，其余失败保留登录态，原请求照常返回 401。
                    try {
                        // The fetch is wrapped by the cooldown guard, and every outcome is
                        // recorded through also before the branching. This is how a transient
                        // failure starts the cooldown window that later calls respect.
                        when (val outcome =
                                TokenRefresher.refresh(
                                        stateManager,
                                        transientCooldown.guard(TokenRefresher::fetchFromServer)
                                ).also { transientCooldown.record(it) }) {
                            is TokenRefresher.Outcome.Refreshed -> {
                                Log.d(TAG, "Token 刷新成功")
                                // The session is re-read after the refresh. A logout or account
                                // switch that happened during the network call therefore blocks
                                // the replay.
                                val replayToken =
                                        replayTokenAfterRefresh(
                                                startedAs,
                                                outcome,
                                                stateManager.sessionToken()
                                                )
                                // A null result means the refreshed tokens belong to another user
                                // or session. Those tokens are kept, but this request gets no
                                // retry.
                                return if (replayToken == null) {
                                    Log.w(TAG, "刷新后会话已变（登出或换号），丢弃不重发")
                                    null
                                } else {
                                    response.request
                                            .newBuilder()
                                            .header("Authorization", "Bearer $replayToken")
                                            .build()
                                }
                            }
                            // With no refresh token the session cannot be recovered, so login is
                            // cleared for whatever session is current.
                            TokenRefresher.Outcome.NoRefreshToken -> {
                                Log.w(TAG, "没有 refreshToken，无法刷新")
                                clearAuthAndNotify()
                            }
                            // The refresh result is discarded and the request falls through to the
                            // null return.
                            TokenRefresher.Outcome.SessionChanged ->
                                    Log.w(TAG, "刷新期间会话已变，丢弃刷新结果")
                            is TokenRefresher.Outcome.Failed -> {
                                // Only a rejected failure reaches the session-scoped clear below.
                                // A transient failure leaves all state untouched.
                                if (clearsAuthOnFailure(outcome)) {
                                    Log.w(TAG, "refreshToken 被服务端拒绝", outcome.cause)
                                    // 清的是失败发生时的账号。用户已登录新账号则
                                    // 不动、不弹登录页
                                    if (stateManager.clearAuthInfo(outcome.origin)) {
                                        AuthEventBus.postLoginRequired()
                                    }
                                } else {
                                    // 网络/服务端临时错误：不清登录态，本次请求照常 401。
                                    Log.w(TAG, "刷新 token 暂时失败，保留登录态", outcome.cause)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception from the refresh or the cooldown calls clears login
                        // unconditionally, the same as a missing refresh token.
                        Log.e(TAG, "刷新 token 异常", e)
                        clearAuthAndNotify()
                    }
                }
            }

            // Reached by Drop, LoggedOut, a refresh without replay, and every failure path, so all
            // of these return the original 401.
            return null // 其余情况不重发原请求
        }
    }

    /**
     * Clears first, then posts. Listeners reacting to the event therefore already see the
     * logged-out state.
     */
    private fun clearAuthAndNotify() {
        AuthStateManager.getInstance(context).clearAuthInfo()
        AuthEventBus.postLoginRequired()
    }

    /**
     * Walks the priorResponse chain, which OkHttp links for redirects and authentication retries.
     */
    private fun responseCount(response: Response): Int {
        var count = 1
        var r: Response? = response.priorResponse
        while (r != null) {
            count++
            r = r.priorResponse
        }
        return count
    }

    companion object {
        /**
         * Shared by every instance, so the cooldown applies across all clients. The constant is
         * inlined at compile time, so declaring it below does not affect initialization.
         */
        internal val transientCooldown =
                TokenRefresher.TransientCooldown(TRANSIENT_COOLDOWN_MILLIS)

        /**
         * 临时失败冷却期：刚失败后这段时间内不再打刷新，原请求照常 401。
         */
        const val TRANSIENT_COOLDOWN_MILLIS = 5_000L
        private const val TAG = "TokenRefreshAuth"

        /** [authenticate] 在加锁、读出最新内存态后的决策。 */
        internal sealed class Replay {
            object Drop : Replay()

            object LoggedOut : Replay()

            object Refresh : Replay()

            /**
             * Carries a token that differs from the one the request was sent with, such as one
             * just stored by a concurrent refresh.
             */
            data class WithToken(val accessToken: String) : Replay()
        }

        /**
         * Kept as a separate function so the logout policy for failures lives in one place.
         */
        internal fun clearsAuthOnFailure(outcome: TokenRefresher.Outcome.Failed): Boolean =
                outcome.rejected

        /**
         * 锁内进入刷新前的判定：归属起点不同或未登录 → 丢弃；别处已换新 token
         * （如其他并发请求刚刷完）→ 直接带上它重发；否则才真正打刷新请求。
         */
        internal fun beforeRefresh(
                startedAs: RequestSession?,
                requestToken: String?,
                now: SessionToken
        ): Replay =
                when {
                    // LoggedOut is checked before Drop, so a request with no session marker still
                    // triggers the login prompt when nobody is logged in.
                    now.session == null -> Replay.LoggedOut
                    // Session markers are compared by equality, so an account switch yields a
                    // different marker even for the same user.
                    startedAs == null || now.session != startedAs -> Replay.Drop
                    // Example: the request was sent with "A" and the store now holds "B", which
                    // gives WithToken("B"). If the store holds "A" or null, this falls to Refresh.
                    now.accessToken != null && now.accessToken != requestToken ->
                            Replay.WithToken(now.accessToken)
                    else -> Replay.Refresh
                }

        /**
         * 刷新成功后能否重发原请求：userId 匹配且锁内会话标记仍是请求起点。
         */
        internal fun replayTokenAfterRefresh(
                startedAs: RequestSession?,
                refreshed: TokenRefresher.Outcome.Refreshed,
                now: SessionToken
        ): String? =
                if (startedAs != null &&
                                refreshed.userId == startedAs.userId &&
                                now.session == startedAs
                )
                        /**
                         * The replay uses the token from the refresh outcome, not the one re-read
                         * from the store.
                         */
                        refreshed.tokens.accessToken
                else null

        /**
         * 已重试过、要放弃时的分支：仍是起点会话 → 清登录 + 提醒登录；
         * 已登出 → 只提醒登录；会话已变（换号）或无会话标记 → 只丢弃不清。
         */
        enum class GiveUp {
            ClearSession,
            Drop,
            LoggedOut
        }

        /**
         * Mirrors the first two checks of beforeRefresh but ignores tokens. A null now yields
         * LoggedOut even when startedAs is also null.
         */
        internal fun giveUpAfterRetry(startedAs: RequestSession?, now: RequestSession?): GiveUp =
                when {
                    now == null -> GiveUp.LoggedOut
                    startedAs == null || now != startedAs -> GiveUp.Drop
                    else -> GiveUp.ClearSession
                }
    }
}
