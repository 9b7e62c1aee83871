/*
 * Wraps a lambda as a LiveData Observer for the main screen, passing each new value straight to
 * it.
 */
package com.example.itemfinder

import androidx.lifecycle.Observer

import kotlin.jvm.internal.FunctionAdapter

internal class MainObserver(
    private val function: (Any?) -> Unit,
) : Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    // Adapters wrapping the same function are equal, so observers can be removed by a new wrapper.
    override fun equals(other: Any?): Boolean {
        if (other is Observer<*> && other is FunctionAdapter) {
            return getFunctionDelegate() == other.getFunctionDelegate()
        }
        return false
    }

    /**
     * Hash follows the wrapped function, matching equals, so hashed lookups find equal wrappers.
     */
    override fun hashCode(): Int = getFunctionDelegate().hashCode()

    override fun onChanged(value: Any?) {
        function(value)
    }
}
