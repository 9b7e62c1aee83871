/*
 * Only Unauthenticated sends users back; Expired and Authenticated sessions stay on main.
 */
package com.example.itemfinder.auth

/**
 * 主 Activity 的本地登录检查：只有未登录状态才需要回到登录页。
 */
object MainAuthGate {
    fun shouldReturnToLogin(state: AuthState): Boolean = state is AuthState.Unauthenticated
}
