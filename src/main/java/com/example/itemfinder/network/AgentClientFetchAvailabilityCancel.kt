/*
 * The throwable argument is ignored; any invocation cancels the held call.
 */
package com.example.itemfinder.network

import okhttp3.Call

/** 协程取消时取消在途调用。 */
internal class AgentClientFetchAvailabilityCancel(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(it: Throwable?) = call.cancel()
}
