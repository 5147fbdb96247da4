/*
 * Drives AppUpdates.check against the release stub while the installed package reports versionCode
 * 5. A higher published code is offered together with its notes. A dismissed release stays hidden
 * until a higher code is published. An equal or lower code is never offered.
 */
package com.lorroto.android

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ReleaseStub

/** The update check against the release-metadata stand-in, with version 5 installed. */
@RunWith(RobolectricTestRunner::class)
class AppUpdatesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        AppUpdateTestHooks.fetch = null
        AppUpdateTestHooks.releaseUrl = ReleaseStub.install()
        // Robolectric's shadow sets the installed versionCode that each published release is
        // compared with.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 5
    }

    private fun publish(versionCode: Long) {
        ReleaseStub.json = """{"versionCode": $versionCode, "versionName": "1.$versionCode", "releaseNotes": {"en": ["Faster."]}}"""
    }

    /**
     * Each call builds a fresh AppUpdates, so a dismissal only carries over to a later check if
     * AppUpdates persists it.
     */
    private fun checked(): AppUpdates = AppUpdates(app).also { runBlocking { it.check() } }

    @Test
    fun aNewerReleaseIsOffered() {
        publish(6)
        val offered = checked().available.value
        assertEquals(6L, offered?.versionCode)
        assertEquals(listOf("Faster."), offered?.notesFor("en"))
    }

    @Test
    fun aDismissedReleaseIsNotOfferedAgainButALaterOneIs() {
        publish(6)
        checked().dismiss()
        assertNull(checked().available.value)
        publish(7)
        assertEquals(7L, checked().available.value?.versionCode)
    }

    @Test
    fun anOlderOrTheSameReleaseIsNotOffered() {
        publish(4)
        assertNull(checked().available.value)
        publish(5)
        assertNull(checked().available.value)
    }
}
