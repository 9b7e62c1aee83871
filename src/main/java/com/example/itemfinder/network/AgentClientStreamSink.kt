/*
 * Turns a plain suspending callback into a FlowCollector, so a flow can be collected directly into
 * it.
 */
package com.example.itemfinder.network

import kotlinx.coroutines.flow.FlowCollector

/** 把收集到的事件转交给 `sink`。 */
internal class AgentClientStreamSink(private val sink: suspend (AgentEvent) -> Unit) : FlowCollector<AgentEvent> {
    override suspend fun emit(value: AgentEvent) {
        sink(value)
    }
}
