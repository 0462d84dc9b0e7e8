/*
 * Command-line demo that connects to the agent at args[0] with a freshly generated P-256 key,
 * prints the agent's name, then streams a task for args[1] and prints each item. The same random
 * id then either carries args[2] as the user's reply, printing the error message or the result as
 * JSON, or cancels the task.
 */
package org.jetbrains.a2ux.examples

import kotlinx.coroutines.runBlocking
import org.jetbrains.a2ux.api.InputResponse
import org.jetbrains.a2ux.api.TaskRequest
import org.jetbrains.a2ux.client.A2uxClient
import org.jetbrains.a2ux.client.junie.JunieAuthUtil
import org.jetbrains.a2ux.extensions.TaskRequestId
import org.jetbrains.a2ux.extensions.jacksonMapper
import java.util.UUID

fun main(args: Array<String>) = runBlocking {
    val client = A2uxClient(args[0], JunieAuthUtil.generateP256())
    println("Agent: ${client.agentCard().name}")
    val taskId = TaskRequestId(UUID.randomUUID().toString())
    client.sendTaskStreaming(taskId, TaskRequest(args[1])).collect { println(it) }
    // Only the third argument is optional; a missing args[0] or args[1] throws.
    val reply = args.getOrNull(2)
    if (reply == null) {
        client.taskCancel(taskId)
        println("Canceled task ${taskId.id}")
    } else {
        val answer = client.sendUserResponse(taskId, InputResponse(reply))
        println(answer.error?.message ?: jacksonMapper.writeValueAsString(answer.result))
    }
}
