package com.lorroto.android

/**
 * Lets instrumented tests stand in for the published-release fetch.
 * Null means the real fetch.
 */
internal object AppUpdateTestHooks {
    /**
     * Volatile so a value set from the test thread is seen by whichever thread runs the fetch.
     */
    @Volatile var fetch: (suspend () -> PublishedRelease)? = null
}
