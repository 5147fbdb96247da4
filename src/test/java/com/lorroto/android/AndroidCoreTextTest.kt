/*
 * Checks AndroidCoreText against the app's resources under Robolectric. An English key, with or
 * without a context string, resolves to its string or plural resource with the arguments filled
 * in. A key that has no resource is formatted from the key itself.
 */
package com.lorroto.android

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidCoreTextTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val text = AndroidCoreText(app)

    @Test
    fun aKeyWithAnIdGivesTheResourceText() {
        assertEquals(app.getString(R.string.core_warm_up), text.text(null, "Warm-up", emptyArray()))
        assertEquals(app.getString(R.string.core_x_km, "5"), text.text(null, "%1\$s km", arrayOf("5")))
        assertEquals(app.getString(R.string.core_set_type_d), text.text("set type", "D", emptyArray()))
        assertEquals(
            app.resources.getQuantityString(R.plurals.core_p_x_day_x_days, 3, 3),
            text.plural("%1\$d day", "%1\$d days", 3, arrayOf(3)),
        )
    }

    @Test
    fun aKeyWithoutAnIdGivesTheEnglishKey() {
        assertEquals("No such text 7", text.text(null, "No such text %1\$d", arrayOf(7)))
        // Without a resource, the count 2 selects the second English form, which is then
        // formatted.
        assertEquals("2 no such things", text.plural("%1\$d no such thing", "%1\$d no such things", 2, arrayOf(2)))
    }
}
