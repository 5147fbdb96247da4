package com.lorroto.android.ui.social

import java.time.Instant

/**
 * Persisted social-mode prefs: sharing toggles, shared and private ids,
 * published workouts and the seen-activity watermark.
 */
interface SocialPrefs {
    var shareWorkouts: Boolean
    var hideWeights: Boolean
    var sharedExtras: Set<String>
    var privateWorkouts: Set<String>
    var published: Map<String, String>
    /**
     * Non-null, so implementations must return some instant even before anything is seen.
     */
    var seenActivityUntil: Instant
}
