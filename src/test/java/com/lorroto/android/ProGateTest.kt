/*
 * Checks the Pro gate when no valid pass is held. A new AppModel is not Pro, and requirePro
 * refuses and raises a prompt for the feature, which dismissPro clears. ProAccess.activate returns
 * Invalid both for arbitrary text and for a well-formed but unsigned, expired pass. Afterwards no
 * pass, code or Pro state remains, and a new ProAccess finds no pass either.
 */
package com.lorroto.android

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.lorroto.core.ProPassCheck
import com.lorroto.core.ProPasses
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ReleaseStub

@RunWith(RobolectricTestRunner::class)
class ProGateTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun keepUpdateChecksOnLoopback() {
        AppUpdateTestHooks.releaseUrl = ReleaseStub.install()
    }

    @Test
    fun requireProRaisesThePromptWhenNotPro() {
        val model = AppModel(app)
        assertFalse(model.isPro.value)
        assertFalse(model.requirePro(ProFeature.AI_COACH))
        assertEquals(ProFeature.AI_COACH, model.proPrompt.value)
        model.dismissPro()
        assertNull(model.proPrompt.value)
    }

    @Test
    fun activateRefusesCodesThatAreNotValidPasses() {
        val pro = ProAccess(app)
        assertEquals(ProPassCheck.Invalid, pro.activate("not a pass"))
        // Well formed, long expired and not signed by the issuer.
        val payload = Base64.getUrlEncoder().withoutPadding()
            .encodeToString("""{"id":"abcdefghjk","iat":1,"exp":2}""".toByteArray())
        assertEquals(ProPassCheck.Invalid, pro.activate("${ProPasses.PREFIX}.$payload.AAAA"))
        assertFalse(pro.isPro().value)
        assertNull(pro.pass.value)
        assertNull(pro.activeCode())
        // Nothing refused is kept on the device.
        assertNull(ProAccess(app).pass.value)
    }
}
