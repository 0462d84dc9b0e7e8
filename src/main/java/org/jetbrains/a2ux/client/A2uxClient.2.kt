package org.jetbrains.a2ux.client

import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.sse.SSE

// Each access builds a new client instance.
internal val client: HttpClient
    get() = HttpClient(Java) {
        install(SSE) {
            // Zero disables the plugin's automatic reconnects, so a dropped stream ends instead of
            // being retried.
            maxReconnectionAttempts = 0
        }
        install(HttpTimeout) {
            // Caps a whole request at 30 s, connecting at 15 s and idle socket gaps at 60 s.
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 60_000
        }
    }
