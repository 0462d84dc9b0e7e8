/*
 * Checks that the auth data from generateP256 gives each request its own short-lived ES256 bearer
 * token, signed with the key pair's private half.
 */
package org.jetbrains.a2ux.client.junie

import com.nimbusds.jose.crypto.ECDSAVerifier
import com.nimbusds.jwt.SignedJWT
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HttpHeaders
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JunieAuthDataTest {
    private val authData = JunieAuthUtil.generateP256()

    private fun signedRequestJwt(): SignedJWT {
        // withAuth is called with both authData and the request builder as receivers; the token is
        // then read back from the Authorization header.
        val request = HttpRequestBuilder().apply { with(authData) { withAuth() } }
        return SignedJWT.parse(request.headers[HttpHeaders.Authorization]!!.removePrefix("Bearer "))
    }

    @Test
    fun `each request carries a fresh ES256 token that verifies and lives 60 s`() {
        val jwt = signedRequestJwt()
        assertTrue(jwt.verify(ECDSAVerifier(authData.publicKey)))
        assertEquals(60_000, jwt.jwtClaimsSet.expirationTime.time - jwt.jwtClaimsSet.issueTime.time)
        // A second request must get a different jti claim, so tokens are never reused between
        // requests.
        assertNotEquals(jwt.jwtClaimsSet.jwtid, signedRequestJwt().jwtClaimsSet.jwtid)
    }
}
