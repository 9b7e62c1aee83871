/*
 * Emit must run in the outer flow's own coroutine, so this forwarder must not be invoked from
 * another one.
 */
package com.example.itemfinder.network

import kotlinx.coroutines.flow.FlowCollector

/** 把事件转发给外层 flow 的收集器。 */
internal class AgentClientRunReconnectForward(private val collector: FlowCollector<AgentEvent>) : suspend (AgentEvent) -> Unit {
    override suspend fun invoke(event: AgentEvent) {
        collector.emit(event)
    }
}
