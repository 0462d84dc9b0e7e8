package org.jetbrains.a2ux.client.junie

import com.nimbusds.jose.JWSAlgorithm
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
        val request = HttpRequestBuilder()
        with(authData) { request.withAuth() }
        val header = request.headers[HttpHeaders.Authorization]!!
        assertTrue(header.startsWith("Bearer "))
        return SignedJWT.parse(header.removePrefix("Bearer "))
    }

    @Test
    fun `each request carries a fresh ES256 token that verifies and lives 60 s`() {
        val first = signedRequestJwt()
        assertEquals(JWSAlgorithm.ES256, first.header.algorithm)
        assertTrue(first.verify(ECDSAVerifier(authData.publicKey)))
        val claims = first.jwtClaimsSet
        assertEquals(60_000, claims.expirationTime.time - claims.issueTime.time)
        assertNotEquals(claims.jwtid, signedRequestJwt().jwtClaimsSet.jwtid)
    }
}
