/*
 * Invoked with a throwable or null; either way it cancels the call.
 */
package com.example.itemfinder.network

import okhttp3.Call

/** 协程取消时取消在途调用。 */
internal class AgentClientPostJsonCancel(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(it: Throwable?) = call.cancel()
}
