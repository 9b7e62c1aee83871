/*
 * The launch route and the main screen's login gate: which screen a user lands on.
 */
package com.example.itemfinder.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * A plain JUnit test, with no Android runner: LaunchRoute and MainAuthGate are checked as pure
 * decisions.
 */
class LaunchRulesTest {

    @Test
    fun mainOnlyWhenSignedInWithRefreshTokenAndOnboarded() {
        // Only when all three flags are true is the result MAIN. Setting any single one to false
        // gives LOGIN.
        assertEquals(LaunchRoute.Destination.MAIN, LaunchRoute.decide(true, true, true))
        assertEquals(LaunchRoute.Destination.LOGIN, LaunchRoute.decide(true, false, true))
        assertEquals(LaunchRoute.Destination.LOGIN, LaunchRoute.decide(true, true, false))
        assertEquals(LaunchRoute.Destination.LOGIN, LaunchRoute.decide(false, true, true))
    }

    @Test
    fun onlyATransientRefreshFailureWithRefreshTokenGoesOn() {
        // A transient refresh failure goes on to MAIN only when a refresh token exists. An invalid
        // token goes to LOGIN even with one.
        assertEquals(LaunchRoute.Destination.MAIN, LaunchRoute.afterRefreshFailure("REFRESH_TOKEN_TRANSIENT", true))
        assertEquals(LaunchRoute.Destination.LOGIN, LaunchRoute.afterRefreshFailure("REFRESH_TOKEN_TRANSIENT", false))
        assertEquals(LaunchRoute.Destination.LOGIN, LaunchRoute.afterRefreshFailure("REFRESH_TOKEN_INVALID", true))
    }

    @Test
    fun onlyUnauthenticatedReturnsToLogin() {
        // Expired and Authenticated both keep the user on the main screen. Only Unauthenticated
        // sends them back to login.
        assertTrue(MainAuthGate.shouldReturnToLogin(AuthState.Unauthenticated))
        assertFalse(MainAuthGate.shouldReturnToLogin(AuthState.Expired("u1", "t", 0L)))
        assertFalse(MainAuthGate.shouldReturnToLogin(AuthState.Authenticated("u1", "t", 0L, 0L)))
    }
}
