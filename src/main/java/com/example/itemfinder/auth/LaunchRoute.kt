/*
 * Maps launch-time flags to a destination without touching storage, so callers gather the flags
 * themselves and both functions can be tested with plain values.
 */
package com.example.itemfinder.auth

/**
 * 启动路由（纯决策，可单测）。
 * 进主界面当且仅当：已登录 AND 有 refresh_token(能续期) AND 引导已完成。否则登录页。
 */
object LaunchRoute {
    enum class Destination { MAIN, LOGIN }

    /**
     * Example: authenticated and onboarded but without a refresh token gives LOGIN.
     */
    fun decide(
        isAuthenticated: Boolean,
        hasRefreshToken: Boolean,
        isOnboardingCompleted: Boolean,
    ): Destination =
        if (isAuthenticated && hasRefreshToken && isOnboardingCompleted) Destination.MAIN
        else Destination.LOGIN

    /** 启动刷新失败后的路由。
     *  仅瞬态刷新失败（REFRESH_TOKEN_TRANSIENT）且仍有 refresh_token 时进主界面；其余一律登录页。 */
    fun afterRefreshFailure(errorCode: String, hasRefreshToken: Boolean): Destination =
        if (errorCode == "REFRESH_TOKEN_TRANSIENT" && hasRefreshToken) Destination.MAIN
        else Destination.LOGIN
}
