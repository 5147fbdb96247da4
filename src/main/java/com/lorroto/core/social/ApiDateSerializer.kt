package com.lorroto.core.social

import com.lorroto.core.IsoInstantSerializer
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Lenient serializer for API timestamps.
 *
 * Accepts a zone offset without a colon (`+0100`), a lowercase `z`, or no
 * zone at all (treated as UTC). The text is normalized by regex before being
 * handed to [IsoInstantSerializer], which is also used for encoding.
 */
object ApiDateSerializer : KSerializer<Instant> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.lorroto.core.social.ApiDate", PrimitiveKind.STRING)

    // Zone designator: Z or ±HH[:]MM, any case.
    private val zone = Regex("(Z|[+-]\\d\\d:?\\d\\d)$", RegexOption.IGNORE_CASE)

    fun format(instant: Instant): String = IsoInstantSerializer.format(instant)

    fun parse(raw: String): Instant? {
        var s = raw.trim()
        // Only zone-less text gets Z, since an offset like +0100 already matches.
        if (!zone.containsMatchIn(s)) s += "Z"                     // offset-less -> UTC
        // A colon-less offset gains its colon, e.g. +0530 becomes +05:30.
        s = s.replace(Regex("([+-]\\d\\d)(\\d\\d)$"), "$1:$2")     // +0100 -> +01:00
        s = s.replace('z', 'Z')                                    // lowercase z -> Z
        // Sub-millisecond digits are dropped, e.g. .123456 becomes .123; a failed parse stays
        // null.
        return IsoInstantSerializer.parse(s)?.truncatedTo(ChronoUnit.MILLIS)
    }

    override fun serialize(encoder: Encoder, value: Instant) {
        encoder.encodeString(format(value))
    }

    override fun deserialize(decoder: Decoder): Instant {
        val s = decoder.decodeString()
        // Unparseable text fails decoding rather than yielding a null Instant.
        return parse(s) ?: throw SerializationException("Bad date $s")
    }
}
