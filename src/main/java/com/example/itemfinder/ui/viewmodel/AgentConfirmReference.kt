/*
 * Adapts sendAgentConfirm to a plain (Pending, Boolean) -> Unit function, forwarding both
 * arguments unchanged to the view model it was built with.
 */
package com.example.itemfinder.ui.viewmodel

/**
 * 把 (pending, confirmed) 一并转交给 [MainViewModel.sendAgentConfirm] 的函数引用。
 */
internal class AgentConfirmReference(
    private val receiver: MainViewModel,
) : Function2<com.example.itemfinder.service.AgentConfirmGate.Pending, Boolean, Unit> {
    override fun invoke(pending: com.example.itemfinder.service.AgentConfirmGate.Pending, confirmed: Boolean) {
        receiver.sendAgentConfirm(pending, confirmed)
    }
}
