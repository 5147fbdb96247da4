/*
 * Checks ProPasses.check against passes built here: a fixed prefix, the base64url payload and a
 * base64url SHA256withECDSA signature over the first two parts, joined by dots. A valid pass reads
 * back with its trimmed name and expiry, and turns Expired at its exp instant. Any change to the
 * key, body, prefix, part count or payload content gives Invalid.
 */
package com.lorroto.core

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.time.Instant
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Passes here are signed with a key made by the test and checked against that key only. */
class ProPassTest {
    private val keys: KeyPair = newKeys()
    private val iat = Instant.parse("2024-03-01T00:00:00Z")
    private val exp = Instant.parse("2024-04-01T00:00:00Z")

    private fun newKeys(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    /**
     * The signature covers the ASCII bytes of "prefix.body", and both encoded parts drop their
     * padding.
     */
    private fun pass(payload: String, signer: KeyPair = keys): String {
        val url = Base64.getUrlEncoder().withoutPadding()
        val signed = "${ProPasses.PREFIX}." + url.encodeToString(payload.toByteArray())
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(signer.private)
            update(signed.toByteArray(Charsets.US_ASCII))
        }.sign()
        return signed + "." + url.encodeToString(signature)
    }

    /**
     * The name is padded with spaces, and the check is expected to trim it.
     */
    private val payload = """{"id":"t-1","name":" Tester ","iat":${iat.epochSecond},"exp":${exp.epochSecond}}"""

    /**
     * By default the check runs one minute after issue.
     */
    private fun check(text: String, now: Instant = iat.plusSeconds(60)) = ProPasses.check(text, now, keys.public)

    @Test
    fun signedPassIsValidUntilItExpires() {
        val text = pass(payload)
        val valid = check(text)
        assertTrue(valid is ProPassCheck.Valid)
        assertEquals("Tester", (valid as ProPassCheck.Valid).pass.name)
        assertEquals(exp, valid.pass.expiresAt)
        // Line breaks from a pasted pass are ignored.
        assertEquals(valid, check(text.chunked(20).joinToString("\n")))
        // At exactly the exp instant the pass already counts as expired.
        assertEquals(ProPassCheck.Expired(valid.pass), check(text, now = exp))
    }

    @Test
    fun anythingElseIsInvalid() {
        val text = pass(payload)
        val (prefix, body, signature) = text.split('.')
        val other = pass(payload.replace("t-1", "t-2"))
        // In order: a different signing key, another pass's body under this signature, a different
        // prefix, an extra part, a blank id, issue time equal to expiry, a non-JSON payload and an
        // empty string.
        listOf(
            pass(payload, signer = newKeys()),
            "$prefix.${other.split('.')[1]}.$signature",
            "gbpro2.$body.$signature",
            "$text.x",
            pass("""{"id":" ","iat":${iat.epochSecond},"exp":${exp.epochSecond}}"""),
            pass("""{"id":"t-1","iat":${exp.epochSecond},"exp":${exp.epochSecond}}"""),
            pass("not json"),
            "",
        ).forEach { assertEquals(it, ProPassCheck.Invalid, check(it)) }
    }
}
