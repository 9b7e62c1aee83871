/*
 * Each call suspends until the outer collector has handled the event, so delivery keeps pace with
 * that collector.
 */
package com.example.itemfinder.network

import kotlinx.coroutines.flow.FlowCollector

/** 把事件转发给外层 flow 的收集器。 */
internal class AgentClientRunForward(private val collector: FlowCollector<AgentEvent>) : suspend (AgentEvent) -> Unit {
    override suspend fun invoke(event: AgentEvent) {
        collector.emit(event)
    }
}
