/*
 * Creates EC key pairs and turns them into short-lived, ES256-signed JWT strings. generateP256
 * produces the JunieAuthData that issueJwt later signs with, and JunieAuthData.withAuth calls
 * issueJwt once per request. Issuer, subject, audience and key ID are fixed; only the timestamps
 * and the token ID change.
 */
package org.jetbrains.a2ux.client.junie

import com.nimbusds.jose.JOSEObjectType
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.ECDSASigner
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import java.security.KeyPairGenerator
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.time.Instant
import java.util.Date
import java.util.UUID

object JunieAuthUtil {
    fun generateP256(): JunieAuthData {
        // issueJwt labels the key as P-256 and signs with ES256, so the generated key must be on
        // that curve.
        val kpg = KeyPairGenerator.getInstance("EC").apply { initialize(256) }
        val kp = kpg.generateKeyPair()
        val pub = kp.public as ECPublicKey
        val prv = kp.private as ECPrivateKey
        return JunieAuthData(pub, prv)
    }

    fun issueJwt(authData: JunieAuthData): String {
        val now = Instant.now()

        // Valid for 60 seconds from issue time; the random UUID makes each jti unique.
        val claims = JWTClaimsSet.Builder()
            .issuer("ide")
            .subject("ide-instance-123")
            .audience("your-server")
            .issueTime(Date.from(now))
            .expirationTime(Date.from(now.plusSeconds(60)))
            .jwtID(UUID.randomUUID().toString())
            .build()

        val jwk: ECKey = ECKey.Builder(Curve.P_256, authData.publicKey)
            .privateKey(authData.privateKey)
            .keyID("ide-key-1")
            .build()

        val header = JWSHeader.Builder(JWSAlgorithm.ES256)
            .keyID(jwk.keyID)
            .type(JOSEObjectType.JWT)
            .build()

        val signed = SignedJWT(header, claims)
        // Only the private key signs; the public key serves only to build the JWK.
        val signer = ECDSASigner(jwk.toECPrivateKey())
        signed.sign(signer)

        // Compact header.payload.signature form, placed directly after "Bearer " by withAuth.
        return signed.serialize()
    }
}
