/*
 * Holds one shared, lenient JSON configuration.
 */
package com.lorroto.core.ai

import kotlinx.serialization.json.Json

object AIJson {
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
        // Nulls and unknown enum values become property defaults instead of failing decode.
        coerceInputValues = true
    }
}
