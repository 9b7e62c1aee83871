/*
 * A no-argument function object that always returns null, typed as Void?.
 */
package com.example.itemfinder.network

internal object AgentClientNull : () -> Void? {
    override fun invoke() = null
}
