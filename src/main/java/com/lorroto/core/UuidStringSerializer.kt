package com.lorroto.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes a UUID held as a `String`.
 *
 * Encoded as an UPPERCASE 36-char hex string. Input is accepted in either
 * case, validated against the 8-4-4-4-12 shape and uppercased on decode.
 *
 * Use via `@Serializable(with = UuidStringSerializer::class)`.
 */
object UuidStringSerializer : KSerializer<String> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.lorroto.core.UuidString", PrimitiveKind.STRING)

    /** Whether [text] is a standard 8-4-4-4-12 hex UUID string. */
    fun isValid(text: String): Boolean = uuidPattern.matches(text)

    override fun serialize(encoder: Encoder, value: String) {
        // Uppercasing here matches the decoded form, so text read back compares equal.
        encoder.encodeString(value.uppercase())
    }

    override fun deserialize(decoder: Decoder): String {
        val text = decoder.decodeString()
        // Only the shape is checked here. Mixed-case input passes and is uppercased below.
        if (!isValid(text)) {
            throw SerializationException("Attempted to decode UUID from invalid UUID string: $text")
        }
        return text.uppercase()
    }

    /**
     * Anchored and hex-only, so matching text is exactly 36 characters, in either case.
     */
    private val uuidPattern =
        Regex("^[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}$")
}
