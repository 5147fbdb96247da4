package com.lorroto.android

/**
 * Lets instrumented tests stand in for the published-release fetch.
 * A null [fetch] means the real fetch, from [releaseUrl].
 */
internal object AppUpdateTestHooks {
    /**
     * Volatile so a value set from the test thread is seen by whichever thread runs the fetch.
     */
    @Volatile var fetch: (suspend () -> PublishedRelease)? = null

    /** Where the real fetch reads the release metadata; the runner and tests point it at a stand-in. */
    @Volatile var releaseUrl: String = "https://app.example/android-release.json"
}
