/*
 * Attaches a Bearer JWT and a RequestSession tag to non-public requests, and rejects requests
 * tagged with a session other than the current one. A request first exits early if it already
 * carries Authorization, then goes through a public-path check, then takes one sessionToken() read
 * whose pair feeds both admits and stamp.
 */
package com.example.itemfinder.network

import android.content.Context
import com.example.itemfinder.auth.AuthStateManager
import com.example.itemfinder.auth.RequestSession
import com.example.itemfinder.auth.SessionToken
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * ## 鉴权注入与 tag 校验
 *
 * 对**非公开路径**，只读取一次 [AuthStateManager.sessionToken] 作为本次请求的
 * 不可变快照：写入 tag 的 [RequestSession] 与注入 `Authorization` 的 JWT 来自
 * 同一 [SessionToken] 快照。未带 [RequestSession] tag 的请求直接放行；带 tag 的请求
 * 若与当前会话不一致，则抛出 [SessionChangedException]。
 *
 * 公开路径只做直通，既不读取也不写入共享 tag，避免会话切换切断它们的请求链。
 */
class AuthInterceptor(
    private val context: Context
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // 已显式携带 Authorization 的请求直通：不读取 sessionToken、不写入/校验 tag。
        if (request.header("Authorization") != null) {
            return chain.proceed(request)
        }

        // Example: /api/users/refresh becomes /users/refresh and is public. Matching is exact, so
        // /users/refresh/ is not.
        val path = request.url.encodedPath.removePrefix("/api")
        if (path in PUBLIC_PATHS) {
            return chain.proceed(request)
        }

        val (session, token) = AuthStateManager.getInstance(context).sessionToken()

        // The tag already on the request is checked before stamp overwrites it, so a request
        // tagged under an earlier session fails rather than getting the new token.
        if (!admits(request.tag(RequestSession::class.java), session)) {
            throw SessionChangedException()
        }

        val transformed = stamp(request, session, token)
        return chain.proceed(transformed)
    }

    companion object {
        private val PUBLIC_PATHS = listOf(
            "/users/login",
            "/users/sms/send",
            "/users/refresh",
            "/users/aliyun/auth-token",
            "/users/aliyun/login"
        )

        /**
         * 从同一 session/jwt 快照写入 header + tag。公开路径调用点负责跳过 tag，避免共享 session 切断。
         */
        internal fun stamp(
            request: okhttp3.Request,
            session: RequestSession?,
            token: String?
        ): okhttp3.Request {
            // With neither value, the same request object is returned and no builder is created.
            if (session == null && token.isNullOrEmpty()) return request
            val builder = request.newBuilder()
            if (session != null) builder.tag(RequestSession::class.java, session)
            // A null or empty token adds no header, even when a session tag is written.
            if (!token.isNullOrEmpty()) builder.header("Authorization", "Bearer $token")
            return builder.build()
        }

        /** `expected` 为 `null`（请求未带 tag）时放行，否则仅当与当前会话相同时放行。 */
        internal fun admits(expected: RequestSession?, current: RequestSession?): Boolean =
            expected == null || expected == current
    }
}
