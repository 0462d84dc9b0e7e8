/*
 * Events derived from agent status updates: message text, or a state change.
 */
package org.jetbrains.a2ux.extensions

import io.a2a.spec.TaskState

sealed interface A2uxEvent {
    data class AgentMessage(val text: String) : A2uxEvent

    data class StatusChanged(val state: TaskState, val final: Boolean) : A2uxEvent
}
