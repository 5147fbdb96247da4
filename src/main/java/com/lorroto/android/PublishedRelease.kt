/*
 * Holds a release's version and per-language notes; a non-positive code or blank name throws
 * IllegalArgumentException, also while decoding, and the methods decide whether to offer the
 * release and which notes to show.
 */
package com.lorroto.android

import kotlinx.serialization.Serializable

@Serializable
data class PublishedRelease(
    val versionCode: Long,
    val versionName: String,
    val releaseNotes: Map<String, List<String>> = emptyMap()
) {
    init {
        require(versionCode > 0) { "Invalid release version code" }
        require(versionName.isNotBlank()) { "Missing release version name" }
    }

    /**
     * Example: versionCode 12 with installed 11 and dismissed 12 gives null; with dismissed 10 it
     * returns this release.
     */
    fun availableAfter(installedCode: Long, dismissedCode: Long): PublishedRelease? =
        takeIf { versionCode > installedCode && it.versionCode != dismissedCode }

    fun notesFor(language: String): List<String> =
        releaseNotes[language] ?: releaseNotes["en"].orEmpty()
}
