package com.lorroto.core.social

import java.security.MessageDigest

/**
 * Kotlin's uppercase() ignores locale, so ids normalise the same on every device.
 */
internal fun id(raw: String): String = raw.uppercase()

// Lowercase hex SHA-256 of the snapshot's JSON encoding.
fun WorkoutSnapshot.publishDigest(): String =
    MessageDigest.getInstance("SHA-256")
        .digest(ApiJson.json.encodeToString(SnapshotDto.serializer(), SnapshotDto.of(this)).toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
