/*
 * Maps the project's task, reply and cancel requests to A2A JSON-RPC request objects, and maps
 * incoming status updates back to A2uxEvents. Outgoing messages use the TaskRequestId as both
 * their task id and their context id, and each request and each message gets a new random UUID as
 * its id.
 */
package org.jetbrains.a2ux.extensions

import io.a2a.spec.CancelTaskRequest
import io.a2a.spec.Message
import io.a2a.spec.MessageSendParams
import io.a2a.spec.SendMessageRequest
import io.a2a.spec.SendStreamingMessageRequest
import io.a2a.spec.TaskIdParams
import io.a2a.spec.TaskStatusUpdateEvent
import io.a2a.spec.TextPart
import org.jetbrains.a2ux.api.InputResponse
import org.jetbrains.a2ux.api.TaskRequest
import java.util.UUID

object A2uxBridge {
    fun cancelTaskRequest(taskRequestId: TaskRequestId) = CancelTaskRequest(newId(), TaskIdParams(taskRequestId.id))

    fun sendInputResponse(taskRequestId: TaskRequestId, userResponse: InputResponse) =
        SendMessageRequest(newId(), userMessage(taskRequestId, userResponse.text))

    fun sendTaskRequest(taskRequestId: TaskRequestId, task: TaskRequest) =
        SendStreamingMessageRequest(newId(), userMessage(taskRequestId, task.text))

    /**
     * Non-text parts are dropped and text parts keep their order. The StatusChanged always comes
     * last, so a status without a message yields only that one event.
     */
    fun receiveA2uxEvents(event: TaskStatusUpdateEvent): List<A2uxEvent> {
        val parts = event.status.message()?.parts.orEmpty()
        val messages = parts.filterIsInstance<TextPart>().map { A2uxEvent.AgentMessage(it.text) }
        return messages + A2uxEvent.StatusChanged(event.status.state(), event.isFinal)
    }

    private fun userMessage(taskRequestId: TaskRequestId, text: String): MessageSendParams {
        val message = Message.Builder().role(Message.Role.USER).parts(TextPart(text)).messageId(newId())
            .taskId(taskRequestId.id).contextId(taskRequestId.id).build()
        return MessageSendParams(message, null, null)
    }

    private fun newId(): String = UUID.randomUUID().toString()
}
