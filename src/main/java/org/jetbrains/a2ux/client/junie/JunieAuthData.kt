/*
 * Holds an EC key pair and authenticates Ktor requests with a bearer JWT signed from that pair.
 */
package org.jetbrains.a2ux.client.junie

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import org.jetbrains.a2ux.client.api.AuthData
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey

data class JunieAuthData(
    val publicKey: ECPublicKey,
    val privateKey: ECPrivateKey,
) : AuthData {
    override fun HttpRequestBuilder.withAuth() {
        // A new token is signed on every call, so each request gets its own token ID and a
        // one-minute expiry.
        header(HttpHeaders.Authorization, "Bearer ${JunieAuthUtil.issueJwt(this@JunieAuthData)}")
    }
}
