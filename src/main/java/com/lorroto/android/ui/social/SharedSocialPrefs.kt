/*
 * Keeps the social settings in SharedPreferences, with each property reading or writing its own
 * key on every access and nothing cached. Flags and string sets use the native preference types,
 * the published map is stored as one JSON object string, and the seen-activity time is stored as
 * epoch milliseconds.
 */
package com.lorroto.android.ui.social

import android.content.SharedPreferences
import androidx.core.content.edit
import org.json.JSONObject
import java.time.Instant

/** [SocialPrefs] backed by [SharedPreferences]. */
internal class SharedSocialPrefs(private val prefs: SharedPreferences) : SocialPrefs {
    /**
     * Sharing defaults to true until it is explicitly turned off.
     */
    override var shareWorkouts: Boolean
        get() = prefs.getBoolean("share", true)
        set(value) { prefs.edit { putBoolean("share", value) } }

    override var hideWeights: Boolean
        get() = prefs.getBoolean("hideWeights", false)
        set(value) { prefs.edit { putBoolean("hideWeights", value) } }

    /**
     * A missing key reads as an empty set, and toSet returns a copy rather than the preference's
     * own set.
     */
    override var privateWorkouts: Set<String>
        get() = prefs.getStringSet("private", null)?.toSet() ?: emptySet()
        set(value) { prefs.edit { putStringSet("private", value) } }

    override var sharedExtras: Set<String>
        get() = prefs.getStringSet("sharedExtras", null)?.toSet() ?: emptySet()
        set(value) { prefs.edit { putStringSet("sharedExtras", value) } }

    override var published: Map<String, String>
        get() = runCatching {
            // An absent key returns an empty map straight out of runCatching.
            val raw = prefs.getString("published", null) ?: return@runCatching emptyMap()
            val json = JSONObject(raw)
            // Malformed JSON makes the whole getter fall back to an empty map.
            json.keys().asSequence().associateWith { json.getString(it) }
        }.getOrDefault(emptyMap())
        set(value) { prefs.edit { putString("published", JSONObject(value as Map<*, *>).toString()) } }

    /**
     * An unset key reads as Instant.EPOCH.
     */
    override var seenActivityUntil: Instant
        get() = Instant.ofEpochMilli(prefs.getLong("seenActivity", 0L))
        set(value) { prefs.edit { putLong("seenActivity", value.toEpochMilli()) } }
}
