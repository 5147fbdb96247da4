/*
 * Converts a WorkoutPhase to and from a JSON object with one key naming the case, whose value is
 * an object that holds the timer under "_0" (empty for lifting). Writing builds the tree with the
 * encoder's own Json instance. Reading accepts exactly one recognized case key, then decodes that
 * payload's "_0". Both directions fail with SerializationException outside JSON.
 */
package com.lorroto.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/**
 * Encodes the phase as `{"case": {"_0": <payload>}}`, the shape of an enum with
 * associated values.
 */
object WorkoutPhaseSerializer : KSerializer<WorkoutPhase> {
    /**
     * The phase is written as a raw JSON tree, so it borrows the JsonElement descriptor.
     */
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    override fun serialize(encoder: Encoder, value: WorkoutPhase) {
        val out = encoder as? JsonEncoder ?: throw SerializationException("WorkoutPhase supports JSON only")
        val tree = when (value) {
            WorkoutPhase.Lifting -> buildJsonObject { put("lifting", buildJsonObject {}) }
            is WorkoutPhase.Resting -> buildJsonObject {
                // Encoding through out.json gives the timer the same Json configuration as the
                // surrounding document.
                put("resting", buildJsonObject { put("_0", out.json.encodeToJsonElement(RestTimer.serializer(), value.timer)) })
            }
            is WorkoutPhase.Timing -> buildJsonObject {
                put("timing", buildJsonObject { put("_0", out.json.encodeToJsonElement(TimedSetTimer.serializer(), value.timer)) })
            }
        }
        (encoder as JsonEncoder).encodeJsonElement(tree)
    }

    override fun deserialize(decoder: Decoder): WorkoutPhase {
        val input = decoder as? JsonDecoder ?: throw SerializationException("WorkoutPhase supports JSON only")
        val obj = input.decodeJsonElement() as? JsonObject
            ?: throw SerializationException("WorkoutPhase must be an object")
        // Unrecognized keys are dropped before counting, so extra fields are tolerated, but zero
        // or two case keys fail.
        val keys = obj.keys.filter { it == "lifting" || it == "resting" || it == "timing" }
        if (keys.size != 1) throw SerializationException("Invalid number of keys found, expected one.")
        val key = keys[0]
        val payload = obj[key] as? JsonObject
            ?: throw SerializationException("WorkoutPhase payload must be an object")
        // For example, {"resting":{"_0":{...}}} yields Resting with the decoded timer; a lifting
        // payload need only be an object.
        return when (key) {
            "lifting" -> WorkoutPhase.Lifting
            "resting" -> WorkoutPhase.Resting(input.json.decodeFromJsonElement(RestTimer.serializer(), payload.associated()))
            else -> WorkoutPhase.Timing(input.json.decodeFromJsonElement(TimedSetTimer.serializer(), payload.associated()))
        }
    }

    private fun JsonObject.associated(): kotlinx.serialization.json.JsonElement =
        this["_0"] ?: throw SerializationException("WorkoutPhase is missing _0")
}
