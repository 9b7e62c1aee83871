/*
 * Collects auth events for the main screen and navigates to login whenever a LoginRequired event
 * arrives.
 */
package com.example.itemfinder

import com.example.itemfinder.auth.AuthEventBus

import kotlinx.coroutines.flow.FlowCollector

internal class MainAuthEventCollector(
    private val activity: MainActivity,
) : FlowCollector<AuthEventBus.AuthEvent> {
    override suspend fun emit(value: AuthEventBus.AuthEvent) {
        when (value) {
            is AuthEventBus.AuthEvent.LoginRequired -> activity.navigateToLogin()
        }
    }
}
