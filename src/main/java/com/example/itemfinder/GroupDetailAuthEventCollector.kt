/*
 * Collects auth events for the group detail screen and returns the user to login whenever a
 * LoginRequired event arrives.
 */
package com.example.itemfinder

import com.example.itemfinder.auth.AuthEventBus

import kotlinx.coroutines.flow.FlowCollector

internal class GroupDetailAuthEventCollector(
    private val activity: GroupDetailActivity,
) : FlowCollector<AuthEventBus.AuthEvent> {
    override suspend fun emit(value: AuthEventBus.AuthEvent) {
        when (value) {
            is AuthEventBus.AuthEvent.LoginRequired -> activity.returnToLogin()
        }
    }
}
