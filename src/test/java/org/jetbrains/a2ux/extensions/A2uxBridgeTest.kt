/*
 * Unit test of A2uxBridge.receiveA2uxEvents on hand-built status updates, with no server involved.
 */
package org.jetbrains.a2ux.extensions

import io.a2a.spec.DataPart
import io.a2a.spec.Message
import io.a2a.spec.TaskState
import io.a2a.spec.TaskStatus
import io.a2a.spec.TaskStatusUpdateEvent
import io.a2a.spec.TextPart
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class A2uxBridgeTest {
    /**
     * Both ids are "t" and the extra fields are null, so only the message, the state and the final
     * flag vary between cases.
     */
    private fun update(message: Message?, state: TaskState, final: Boolean) =
        A2uxBridge.receiveA2uxEvents(TaskStatusUpdateEvent("t", TaskStatus(state, message, null), "t", final, null))

    @Test
    fun `status update gives its text parts in order, then the state`() {
        // The DataPart between the two text parts checks that non-text parts are skipped and the
        // text order is kept.
        val parts = listOf(TextPart("first"), DataPart(mapOf("k" to 1)), TextPart("second"))
        val message = Message.Builder().role(Message.Role.AGENT).parts(parts).build()
        val expected = listOf(
            A2uxEvent.AgentMessage("first"),
            A2uxEvent.AgentMessage("second"),
            A2uxEvent.StatusChanged(TaskState.INPUT_REQUIRED, true),
        )
        assertEquals(expected, update(message, TaskState.INPUT_REQUIRED, true))
        // A null message still yields the state change on its own.
        assertEquals(listOf(A2uxEvent.StatusChanged(TaskState.WORKING, false)), update(null, TaskState.WORKING, false))
    }
}
