package com.lorroto.core

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatterBuilder
import java.time.format.DateTimeParseException
import java.time.format.ResolverStyle
import java.time.temporal.ChronoField
import java.time.temporal.ChronoUnit
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Writes instants as millisecond-precision UTC strings, e.g. "2026-07-14T07:10:43.123Z".
 * Input is lenient: any fraction precision up to nanoseconds, no fraction at all, and either
 * "Z" or an offset such as "+01:00".
 */
object IsoInstantSerializer : KSerializer<Instant> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.lorroto.core.IsoInstant", PrimitiveKind.STRING)

    /**
     * Always three fraction digits and a literal Z. withZone is required because an Instant
     * carries no calendar fields to print.
     */
    private val output = DateTimeFormatterBuilder()
        .appendPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'")
        .toFormatter()
        .withResolverStyle(ResolverStyle.STRICT)
        .withZone(ZoneOffset.UTC)

    /**
     * Up to nine fraction digits after a point are optional, and the offset is "Z" or +HH:MM.
     * STRICT rejects impossible dates such as February 30 instead of adjusting them.
     */
    private val input = DateTimeFormatterBuilder()
        .appendPattern("uuuu-MM-dd'T'HH:mm:ss")
        .optionalStart()
        .appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true)
        .optionalEnd()
        .appendOffset("+HH:MM", "Z")
        .toFormatter()
        .withResolverStyle(ResolverStyle.STRICT)

    /** The millisecond-UTC string for [instant] (truncated, never rounded). */
    fun format(instant: Instant): String =
        output.format(instant.truncatedTo(ChronoUnit.MILLIS))

    /** Lenient parse (any precision, any offset) or null when [text] is no date. */
    fun parse(text: String): Instant? = try {
        // Instant::from applies the parsed offset, so "10:00:00+01:00" yields 09:00:00Z.
        input.parse(text, Instant::from)
    } catch (e: DateTimeParseException) {
        null
    }

    override fun serialize(encoder: Encoder, value: Instant) {
        encoder.encodeString(format(value))
    }

    override fun deserialize(decoder: Decoder): Instant {
        val s = decoder.decodeString()
        return parse(s) ?: throw SerializationException("Not an ISO 8601 date: $s")
    }
}
