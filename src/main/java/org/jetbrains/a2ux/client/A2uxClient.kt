/*
 * Talks to an A2A agent over HTTP. It fetches the agent card, posts JSON-RPC cancel and
 * input-response calls, and streams a task over server-sent events. All calls except the card go
 * to the shared `apiUrl`. Request bodies and responses pass through `A2uxBridge` and
 * `jacksonMapper`. Each request passes through `withAuth`, which does nothing when `authData` is
 * null, and streamed status updates are turned into `A2uxEvent` values.
 */
package org.jetbrains.a2ux.client

import com.fasterxml.jackson.module.kotlin.readValue

import io.a2a.spec.AgentCard
import io.a2a.spec.CancelTaskResponse
import io.a2a.spec.SendMessageResponse
import io.a2a.spec.SendStreamingMessageResponse
import io.a2a.spec.TaskStatusUpdateEvent
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.sse.SSE
import io.ktor.client.plugins.sse.sse
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

import org.jetbrains.a2ux.api.InputResponse
import org.jetbrains.a2ux.api.TaskRequest
import org.jetbrains.a2ux.client.api.AuthData
import org.jetbrains.a2ux.extensions.A2uxBridge
import org.jetbrains.a2ux.extensions.A2uxEvent
import org.jetbrains.a2ux.extensions.TaskRequestId
import org.jetbrains.a2ux.extensions.jacksonMapper

// Each access builds a new client instance.
internal fun getClient(): HttpClient = HttpClient(Java) {
  // With zero reconnection attempts, a dropped event stream ends instead of being retried.
  install(SSE) {
    maxReconnectionAttempts = 0
  }
  // All three limits are in milliseconds and apply to every request made through this client.
  install(HttpTimeout) {
    requestTimeoutMillis = 30_000
    connectTimeoutMillis = 15_000
    socketTimeoutMillis = 60_000
  }
}

public class A2uxClient(
  public val baseUrl: String,
  public val authData: AuthData?,
  private val client: HttpClient = getClient(),
) {

  /**
   * The single JSON-RPC endpoint used by cancel, input response and streaming.
   */
  private val apiUrl = "$baseUrl/a2a"

  @Suppress("SpellCheckingInspection")
  public suspend fun agentCard(): AgentCard {
    val getCardResponse = client.get {
      url("$baseUrl/.well-known/agent.json")
      withAuth(authData)
    }

    // Any status other than 200, including other 2xx codes, is treated as a failure.
    if (getCardResponse.status != HttpStatusCode.OK) {
      throw ServerException("Failed to get agent card: ${getCardResponse.status}")
    }
    return jacksonMapper.readValue<AgentCard>(getCardResponse.bodyAsText())
  }

  public suspend fun taskCancel(
    taskRequestId: TaskRequestId,
  ) {
    val cancelTaskResponse = client.request {
      this.method = HttpMethod.Post
      url(apiUrl)
      withAuth(authData)
      accept(ContentType.Application.Json)
      contentType(ContentType.Application.Json)
      setBody(jacksonMapper.writeValueAsString(A2uxBridge.cancelTaskRequest(taskRequestId)))
    }

    // The parsed response is discarded, so this call only throws when the body cannot be read as a
    // CancelTaskResponse.
    jacksonMapper.readValue<CancelTaskResponse>(cancelTaskResponse.bodyAsText())
  }

  public suspend fun sendUserResponse(
    taskRequestId: TaskRequestId,
    userResponse: InputResponse,
  ): SendMessageResponse {
    val httpResponse = client.request {
      this.method = HttpMethod.Post
      url(apiUrl)
      withAuth(authData)
      accept(ContentType.Application.Json)
      contentType(ContentType.Application.Json)
      setBody(jacksonMapper.writeValueAsString(A2uxBridge.sendInputResponse(taskRequestId, userResponse)))
    }
    // The HTTP status is not checked here, so the body is parsed whatever the status.
    return jacksonMapper.readValue<SendMessageResponse>(httpResponse.bodyAsText())
  }
  
  public fun sendTaskStreaming(
    requestId: TaskRequestId,
    task: TaskRequest,
  ): Flow<A2uxEvent> {
    // The flow is cold: the POST is sent again each time the flow is collected, and nothing is
    // sent before that.
    return flow {
      client.sse(
        request = {
          this.method = HttpMethod.Post
          url(apiUrl)
          withAuth(authData)
          accept(ContentType.Text.EventStream)
          contentType(ContentType.Application.Json)
          setBody(jacksonMapper.writeValueAsString(A2uxBridge.sendTaskRequest(requestId, task)))
        },
      ) {
        incoming.collect { event ->
          // deserialize the json
          val eventData = event.data ?: return@collect
          val response: SendStreamingMessageResponse = jacksonMapper.readValue(eventData)
          val taskResponse = response.result

          // Other result types are ignored, and one status update may emit zero or more events.
          if (taskResponse is TaskStatusUpdateEvent) {
            A2uxBridge.receiveA2uxEvents(taskResponse).forEach {
              emit(it)
            }
          }
        }
      }
    }
  }

  /**
   * This does nothing for a null `authData`; otherwise it applies AuthData's own withAuth to this
   * builder.
   */
  private fun HttpRequestBuilder.withAuth(authData: AuthData?) {
    authData?.run { withAuth() }
  }

}
