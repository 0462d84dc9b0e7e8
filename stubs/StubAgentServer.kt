// Stand-in for the A2A agent server: an echo agent, for the example and the tests.
package org.jetbrains.a2ux.stubs

import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jwt.SignedJWT
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.a2a.spec.*
import io.a2a.spec.TaskState.*
import org.jetbrains.a2ux.extensions.jacksonMapper
import java.net.InetSocketAddress
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

fun main(args: Array<String>) {
    startStubAgent(args.getOrNull(0)?.toInt() ?: 8080)
}

fun startStubAgent(port: Int): HttpServer {
    val tasks = ConcurrentHashMap<String, TaskState>()
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/") { exchange ->
        try {
            val path = "${exchange.requestMethod} ${exchange.requestURI.path}"
            when {
                !isSigned(exchange) -> exchange.sendResponseHeaders(401, -1)
                path == "GET /.well-known/agent.json" -> sendJson(exchange, agentCard(exchange))
                path == "POST /a2a" -> answer(exchange, tasks)
                else -> exchange.sendResponseHeaders(404, -1)
            }
        } finally {
            exchange.close()
        }
    }
    server.start()
    return server
}

private fun isSigned(exchange: HttpExchange): Boolean = runCatching {
    val (scheme, token) = exchange.requestHeaders.getFirst("Authorization").split(" ", limit = 2)
    val jwt = SignedJWT.parse(token)
    scheme == "Bearer" && jwt.header.algorithm == JWSAlgorithm.ES256 && jwt.jwtClaimsSet.expirationTime.after(Date())
}.getOrDefault(false)

private fun agentCard(exchange: HttpExchange): AgentCard = AgentCard.Builder()
    .name("Stub echo agent")
    .description("Echoes tasks")
    .url("http://${exchange.requestHeaders.getFirst("Host")}")
    .version("1.0")
    .protocolVersion("0.2.5")
    .capabilities(AgentCapabilities.Builder().streaming(true).build())
    .defaultInputModes(listOf("text"))
    .defaultOutputModes(listOf("text"))
    .skills(emptyList())
    .build()

private fun answer(exchange: HttpExchange, tasks: MutableMap<String, TaskState>) {
    val request = jacksonMapper.readTree(exchange.requestBody)
    val id = jacksonMapper.treeToValue(request["id"], Any::class.java)
    val message = request.path("params").path("message")
    val taskId = message.path("taskId").asText(request.path("params").path("id").asText())
    val text = message.path("parts").path(0).path("text").asText()
    val state = tasks[taskId]
    fun setState(newState: TaskState) {
        tasks[taskId] = newState
        println("task $taskId: ${newState.asString()}")
    }
    when (request.path("method").asText()) {
        "message/stream" -> {
            exchange.responseHeaders.add("Content-Type", "text/event-stream")
            exchange.sendResponseHeaders(200, 0)
            val out = exchange.responseBody.writer()
            for ((newState, reply) in listOf(
                WORKING to "Working on: $text",
                INPUT_REQUIRED to "Reply to \"$text\"?",
            )) {
                setState(newState)
                val status = TaskStatus(newState, agentMessage(reply), null)
                val update = TaskStatusUpdateEvent(taskId, status, taskId, newState == INPUT_REQUIRED, null)
                out.write("data: ${jacksonMapper.writeValueAsString(SendStreamingMessageResponse(id, update))}\n\n")
                out.flush()
            }
        }
        "message/send" -> sendJson(exchange, when (state) {
            null -> SendMessageResponse(id, TaskNotFoundError())
            INPUT_REQUIRED -> {
                setState(COMPLETED)
                SendMessageResponse(id, agentMessage("You said: $text"))
            }
            else -> SendMessageResponse(id, UnsupportedOperationError())
        })
        "tasks/cancel" -> sendJson(exchange, when {
            state == null -> CancelTaskResponse(id, TaskNotFoundError())
            state.isFinal -> CancelTaskResponse(id, TaskNotCancelableError())
            else -> {
                setState(CANCELED)
                CancelTaskResponse(id, Task.Builder().id(taskId).contextId(taskId).status(TaskStatus(CANCELED)).build())
            }
        })
        else -> sendJson(exchange, JSONRPCErrorResponse(id, MethodNotFoundError()))
    }
}

private fun agentMessage(text: String): Message =
    Message.Builder().role(Message.Role.AGENT).parts(TextPart(text)).messageId(UUID.randomUUID().toString()).build()

private fun sendJson(exchange: HttpExchange, body: Any) {
    val bytes = jacksonMapper.writeValueAsBytes(body)
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(200, bytes.size.toLong())
    exchange.responseBody.write(bytes)
}
