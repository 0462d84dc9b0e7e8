package org.jetbrains.a2ux.extensions

import io.a2a.spec.DataPart
import io.a2a.spec.Message
import io.a2a.spec.TaskState
import io.a2a.spec.TaskStatus
import io.a2a.spec.TaskStatusUpdateEvent
import io.a2a.spec.TextPart
import org.jetbrains.a2ux.api.InputResponse
import org.jetbrains.a2ux.api.TaskRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

class A2uxBridgeTest {
    private val taskId = TaskRequestId("task-1")

    private fun update(message: Message?, state: TaskState, final: Boolean) =
        TaskStatusUpdateEvent(taskId.id, TaskStatus(state, message, null), taskId.id, final, null)

    @Test
    fun `status update gives its text parts in order, then the state`() {
        val message = Message.Builder()
            .role(Message.Role.AGENT)
            .parts(TextPart("first"), DataPart(mapOf("k" to 1)), TextPart("second"))
            .build()
        assertEquals(
            listOf(
                A2uxEvent.AgentMessage("first"),
                A2uxEvent.AgentMessage("second"),
                A2uxEvent.StatusChanged(TaskState.INPUT_REQUIRED, true),
            ),
            A2uxBridge.receiveA2uxEvents(update(message, TaskState.INPUT_REQUIRED, true)),
        )
        assertEquals(
            listOf(A2uxEvent.StatusChanged(TaskState.WORKING, false)),
            A2uxBridge.receiveA2uxEvents(update(null, TaskState.WORKING, false)),
        )
    }

    @Test
    fun `requests name their method and carry the task id`() {
        val stream = jacksonMapper.readTree(
            jacksonMapper.writeValueAsString(A2uxBridge.sendTaskRequest(taskId, TaskRequest("do it"))),
        )
        val send = jacksonMapper.readTree(
            jacksonMapper.writeValueAsString(A2uxBridge.sendInputResponse(taskId, InputResponse("yes"))),
        )
        val cancel = jacksonMapper.readTree(jacksonMapper.writeValueAsString(A2uxBridge.cancelTaskRequest(taskId)))

        for ((node, method, text) in listOf(Triple(stream, "message/stream", "do it"), Triple(send, "message/send", "yes"))) {
            assertEquals(method, node["method"].asText())
            val message = node["params"]["message"]
            assertEquals("user", message["role"].asText())
            assertEquals(text, message["parts"][0]["text"].asText())
            assertEquals(taskId.id, message["taskId"].asText())
            assertEquals(taskId.id, message["contextId"].asText())
        }
        assertEquals("tasks/cancel", cancel["method"].asText())
        assertEquals(taskId.id, cancel["params"]["id"].asText())
        assertNotEquals(stream["id"], send["id"])
        assertNotEquals(stream["params"]["message"]["messageId"], send["params"]["message"]["messageId"])
    }
}
