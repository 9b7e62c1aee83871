/*
 * Calling the instance suspends until the held client's availability result returns, passing it
 * through unchanged.
 */
package com.example.itemfinder.network

/** 指向 [AgentClient.fetchAvailability] 的挂起函数引用。 */
internal class AgentClientAvailability(private val receiver: AgentClient) {
    suspend operator fun invoke(): AgentAvailability = receiver.fetchAvailability()
}
