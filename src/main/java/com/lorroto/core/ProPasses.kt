package com.lorroto.core

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Verifies signed Gym Billy Pro passes fully on-device.
 *
 * A pass is `gbpro1.<payload-b64url>.<signature-b64url>` where the payload is a compact JSON
 * object (id, optional name, iat, exp — Unix seconds) and the signature is an ECDSA P-256
 * (SHA256withECDSA) signature by the Gym Billy issuer key over `"gbpro1." + <payload-b64url>`
 * (the first two dot segments, verbatim). The public half of the issuer key is embedded below.
 */
object ProPasses {

    const val PREFIX = "gbpro1"

    /** The pass-issuer's public key, X.509 SubjectPublicKeyInfo in base64. */
    const val PUBLIC_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAETZXZM4ncfMFXoGR0PyTb5IbOUvGDSmJNrWF9/2AqpHgLWNoAQBy9lN97zH2XdSYXfTF+3UETILd5JfvUV4uYFA=="

    private val lorrotoKey: PublicKey by lazy { publicKey(PUBLIC_KEY) }

    /** Decodes a base64 SubjectPublicKeyInfo into an ECDSA public key. Throws on bad input. */
    fun publicKey(base64: String): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(base64)))

    /**
     * Verifies [text] against [key] (Gym Billy's bundled key by default), judging expiry against
     * [now]. Lenient about wrapping — every whitespace character is stripped — but otherwise
     * exact: the only thing accepted is a well-formed, validly signed pass. Malformed input
     * yields [ProPassCheck.Invalid].
     */
    fun check(text: String, now: Instant, key: PublicKey = lorrotoKey): ProPassCheck {
        val s = text.filterNot { it.isWhitespace() }
        val parts = s.split('.')
        // Extra dots give more than three segments, so they are rejected here rather than merged
        // into a segment.
        if (parts.size != 3 || parts[0] != PREFIX) return ProPassCheck.Invalid
        return try {
            val urlDecoder = Base64.getUrlDecoder()
            val signature = Signature.getInstance("SHA256withECDSA").apply {
                initVerify(key)
                // Signed bytes are the first two segments exactly as received after whitespace
                // stripping; re-encoding the payload would break verification.
                update("${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII))
            }
            // The signature is checked before the payload is decoded, so JSON is only parsed for
            // signed input.
            if (!signature.verify(urlDecoder.decode(parts[2]))) return ProPassCheck.Invalid
            val payload = json.decodeFromString<Payload>(
                urlDecoder.decode(parts[1]).toString(Charsets.UTF_8),
            )
            // Even a validly signed pass needs a non-blank id and exp strictly after iat.
            if (payload.id.isBlank() || payload.exp <= payload.iat) return ProPassCheck.Invalid
            val pass = ProPass(
                id = payload.id,
                name = payload.name.trim(),
                issuedAt = Instant.ofEpochSecond(payload.iat),
                expiresAt = Instant.ofEpochSecond(payload.exp),
                code = s,
            )
            // Expired still carries the pass, since its signature and payload were accepted.
            if (pass.isActive(now)) ProPassCheck.Valid(pass) else ProPassCheck.Expired(pass)
        } catch (_: Exception) {
            // Bad base64, a malformed signature or unparseable JSON all land here instead of
            // throwing.
            ProPassCheck.Invalid
        }
    }

    /** Compact wire shape of a pass payload. Unknown keys are ignored, not rejected. */
    @Serializable
    private class Payload(val id: String, val name: String = "", val iat: Long, val exp: Long)

    private val json = Json { ignoreUnknownKeys = true }
}
