/*
 * Collects auth events for the item list screen and returns the user to login whenever a
 * LoginRequired event arrives.
 */
package com.example.itemfinder

import com.example.itemfinder.auth.AuthEventBus

import kotlinx.coroutines.flow.FlowCollector

internal class ItemListAuthEventCollector(
    private val activity: ItemListActivity,
) : FlowCollector<AuthEventBus.AuthEvent> {
    override suspend fun emit(value: AuthEventBus.AuthEvent) {
        when (value) {
            is AuthEventBus.AuthEvent.LoginRequired -> activity.returnToLogin()
        }
    }
}
