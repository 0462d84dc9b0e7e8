/*
 * Contract for adding credentials to a Ktor HttpRequestBuilder through an extension function.
 */
package org.jetbrains.a2ux.client.api

import io.ktor.client.request.HttpRequestBuilder

interface AuthData {
    fun HttpRequestBuilder.withAuth()
}
