/*
 * Integration tests that run A2uxClient against a stub agent on a local port, which is stopped
 * after each test. They cover agent card access, the order of streamed events, replying to a task
 * that waits for input, and cancelling. The reply and cancel tests stream first, so the stub
 * already knows task-1.
 */
package org.jetbrains.a2ux.client

import io.a2a.spec.Message
import io.a2a.spec.TaskState
import io.a2a.spec.TextPart
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.jetbrains.a2ux.api.InputResponse
import org.jetbrains.a2ux.api.TaskRequest
import org.jetbrains.a2ux.client.junie.JunieAuthUtil
import org.jetbrains.a2ux.extensions.A2uxEvent.AgentMessage
import org.jetbrains.a2ux.extensions.A2uxEvent.StatusChanged
import org.jetbrains.a2ux.extensions.TaskRequestId
import org.jetbrains.a2ux.stubs.startStubAgent
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test

class A2uxClientTest {
    /**
     * Port 0 lets the system pick a free port, and the port actually used is read back from
     * server.address.
     */
    private val server = startStubAgent(0)
    private val baseUrl = "http://127.0.0.1:${server.address.port}"
    private val authData = JunieAuthUtil.generateP256()
    private val client = A2uxClient(baseUrl, authData)
    private val taskId = TaskRequestId("task-1")

    @AfterEach
    fun stop() = server.stop(0)

    private suspend fun stream() = client.sendTaskStreaming(taskId, TaskRequest("tidy up")).toList()

    /**
     * Returns the message of the ServerException thrown by agentCard; no exception, or one of
     * another type, makes the cast throw and fails the test.
     */
    private suspend fun cardError(client: A2uxClient) =
        (runCatching { client.agentCard() }.exceptionOrNull() as ServerException).message

    @Test
    fun `card loads for a signed caller at a served url`() = runBlocking {
        assertEquals("Stub echo agent", client.agentCard().name)
        // A client with null auth data gets 401, and a base URL with an extra path segment gets
        // 404.
        assertEquals("Failed to get agent card: 401 Unauthorized", cardError(A2uxClient(baseUrl, null)))
        assertEquals("Failed to get agent card: 404 Not Found", cardError(A2uxClient("$baseUrl/x", authData)))
    }

    @Test
    fun `stream gives the agent's messages and states in order`() = runBlocking {
        val expected = listOf(
            AgentMessage("Working on: tidy up"),
            StatusChanged(TaskState.WORKING, false),
            AgentMessage("Reply to \"tidy up\"?"),
            StatusChanged(TaskState.INPUT_REQUIRED, true),
        )
        assertEquals(expected, stream())
    }

    @Test
    fun `reply reaches the waiting task, and an unknown task gets an error`() = runBlocking {
        stream()
        val answer = client.sendUserResponse(taskId, InputResponse("done"))
        assertEquals("You said: done", ((answer.result as Message).parts.single() as TextPart).text)
        // -32001 is the task-not-found code, returned for an id the stub has never seen.
        assertEquals(-32001, client.sendUserResponse(TaskRequestId("x"), InputResponse("done")).error.code)
    }

    @Test
    fun `cancel ends the task`() = runBlocking {
        stream()
        client.taskCancel(taskId)
        // After cancelling, the stub holds the task as CANCELED rather than INPUT_REQUIRED, so the
        // reply comes back with an error.
        assertNotNull(client.sendUserResponse(taskId, InputResponse("done")).error)
    }
}
