/*
 * Checks the social rules on their own: cleaning up and validating usernames, reading the username
 * back out of an invite link, and deciding whether a quiet friend may be nudged.
 */
package com.lorroto.core.social

import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SocialRulesTest {
    @Test
    fun usernamesAreNormalizedThenValidated() {
        // Normalizing trims surrounding whitespace, drops a leading @ and lowercases the rest.
        assertEquals("elif.lifts", SocialRules.normalizedUsername("  @Elif.Lifts \n"))
        assertTrue(SocialRules.isValidUsername("elif.lifts"))
        assertTrue(SocialRules.isValidUsername("a_1"))
        assertTrue(SocialRules.isValidUsername("a".repeat(20)))
        // As these cases show, valid names run from 3 to 20 characters of letters, digits, dots
        // and underscores, and may not start or end with a dot.
        listOf("ab", "a".repeat(21), ".mert", "mert.", "me-rt", "me rt", "").forEach {
            assertFalse(it, SocialRules.isValidUsername(it))
        }
    }

    @Test
    fun inviteLinksYieldTheirUsername() {
        assertEquals("mert", FriendInvite.username(FriendInvite.url("mert")))
        // Scheme and host match regardless of case and the name comes back lowercased; the app's
        // own custom scheme is accepted too.
        assertEquals("mert", FriendInvite.username("HTTPS://App.Example/u/Mert"))
        assertEquals("zeynep", FriendInvite.username("lorroto://u/zeynep"))
        // A port, user info, another host, another path prefix, an extra segment, a too-short name
        // or plain text each give null.
        listOf(
            "https://app.example:8443/u/mert",
            "https://eve@app.example/u/mert",
            "https://other.example/u/mert",
            "https://app.example/x/mert",
            "https://app.example/u/mert/extra",
            "https://app.example/u/ab",
            "not a link",
        ).forEach { assertNull(it, FriendInvite.username(it)) }
    }

    @Test
    fun nudgeNeedsThreeQuietDaysAndOneNudgePerDay() {
        val now = Instant.parse("2024-05-10T12:00:00Z")
        val zone = ZoneOffset.UTC
        val days = { n: Long -> now.minusSeconds(n * 86_400) }
        // Nudging is allowed with no workout and no nudge on record, or after three quiet days
        // with the last nudge a day earlier; two quiet days, or a nudge an hour ago, refuse it.
        assertTrue(SocialRules.canNudge(null, null, now, zone))
        assertTrue(SocialRules.canNudge(days(3), days(1), now, zone))
        assertFalse(SocialRules.canNudge(days(2), null, now, zone))
        assertFalse(SocialRules.canNudge(days(5), now.minusSeconds(3600), now, zone))
    }
}
