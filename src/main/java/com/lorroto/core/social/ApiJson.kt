package com.lorroto.core.social

import kotlinx.serialization.json.Json

/**
 * The social module's wire [Json]. Ignores unknown keys, omits null fields
 * when encoding, encodes default values and coerces invalid input values.
 */
object ApiJson {
    val json: Json = Json {
        ignoreUnknownKeys = true
        // Nullable properties missing from the input decode as null, even without a declared
        // default.
        explicitNulls = false
        encodeDefaults = true
        // JSON null for a non-null property with a default falls back to that default.
        coerceInputValues = true
    }
}
