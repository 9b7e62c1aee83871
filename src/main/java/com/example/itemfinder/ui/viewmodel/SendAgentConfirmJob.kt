/*
 * Sends the user's approve or reject answer for an agent confirmation request, using the session
 * captured when the request was pending. A failure is logged either way, but the user is told to
 * repeat only when an approval never left the device and the session is unchanged.
 */
package com.example.itemfinder.ui.viewmodel

import android.app.Application
import android.util.Log

import com.example.itemfinder.auth.RequestSession
import com.example.itemfinder.network.AgentClient
import com.example.itemfinder.network.AgentEvent
import com.example.itemfinder.service.AgentConfirmGate
import com.example.itemfinder.ui.util.Event

internal suspend fun sendAgentConfirmJob(
    app: Application,
    confirm: AgentEvent.NeedConfirm,
    approve: Boolean,
    pending: AgentConfirmGate.Pending,
    model: MainViewModel,
) {
    // The confirmation is addressed by the event's runId and confirmId, and uses the pending
    // session rather than the current one.
    val result = AgentClient.getInstance(app)
        .confirm(confirm.runId, confirm.confirmId, approve, pending.session)
    if (result is AgentClient.ConfirmResult.Failed) {
        Log.w(model.TAG, "agent 确认没送到: approve=$approve, unsent=${result.unsent}, ${result.error?.message}")
        // 只有确认(approve=true)没送到且会话未变时才提示用户再说一次
        if (approve && result.unsent && !ItemWrites.sessionChanged(app, pending.session)) {
            model._staleRoundNotice.value = Event("确认没送到，这次没有执行，请再说一次")
        }
    }
}
