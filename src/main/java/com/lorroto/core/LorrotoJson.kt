package com.lorroto.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** The Json for stored data, backups, the seed and release metadata. */
object LorrotoJson {
    val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    private val pretty = Json(json) { prettyPrint = true }

    /** [element] pretty-printed with every object's keys in sorted order. */
    fun prettySorted(element: JsonElement): String = pretty.encodeToString(JsonElement.serializer(), sorted(element))

    private fun sorted(element: JsonElement): JsonElement = when (element) {
        is JsonObject -> JsonObject(element.entries.sortedBy { it.key }.associate { it.key to sorted(it.value) })
        is JsonArray -> JsonArray(element.map(::sorted))
        else -> element
    }
}
