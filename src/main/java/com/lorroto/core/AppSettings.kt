package com.lorroto.core

import java.time.Instant
import java.time.Period
import java.time.ZoneId
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so stored data lacking a field still decodes.
 */
@Serializable
data class AppSettings(
    val weight: WeightEntrySettings = WeightEntrySettings.DEFAULT,
    val bodyGender: BodyGender = BodyGender.MALE,
    val warmupFactor: Double = 0.25,
    val restNotifications: Boolean = true,
    val askUpNextAfterRest: Boolean = true,
    val applyToRemainingSets: Boolean = true,
    val maxHeartRate: Int = 190,
    val defaultRestSeconds: Int = 120,
    val defaultSetCount: Int = 3,
    val progression: ProgressionSettings = ProgressionSettings.DEFAULT,
    val showEstimatedMax: Boolean = false,
    /** Whether the user has acknowledged the AI notice. */
    val aiNoticeAccepted: Boolean = false,
    /** Whether the user has consented to AI data sharing. */
    val aiDataSharingAccepted: Boolean = false,
    val appearance: AppearanceMode = AppearanceMode.SYSTEM,
    val accent: AccentTheme = AccentTheme.LIME,
    /** Minutes without activity during a live workout before a reminder. */
    val idleReminderMinutes: Int = 5,
    /** Sync bodyweight with the health platform (off by default). */
    val healthBodySync: Boolean = false,
    val name: String = "",
    val heightCm: Double? = null,
    val inseamCm: Double? = null,
    val upperBodyCm: Double? = null,
    @Serializable(with = IsoInstantSerializer::class)
    val birthDate: Instant? = null,
    val onboardingCompleted: Boolean = false,
) {
    /**
     * The user's age in whole years as of [now], computed from [birthDate] on the local calendar
     * of [zone]. Null when the birthdate is unknown.
     */
    fun age(now: Instant, zone: ZoneId = ZoneId.systemDefault()): Int? {
        // Both instants become dates in the same zone, so the birthday turns over at local
        // midnight rather than UTC.
        val birth = birthDate?.atZone(zone)?.toLocalDate() ?: return null
        // Counts only completed years, so the age rises on the birthday's local date; it is
        // negative if the birthdate is after now.
        return Period.between(birth, now.atZone(zone).toLocalDate()).years
    }

    /**
     * The estimated max heart rate, `220 − age`, clamped to a 140–220 range. Null when the
     * birthdate is unknown.
     */
    fun estimatedMaxHeartRate(now: Instant, zone: ZoneId = ZoneId.systemDefault()): Int? {
        val years = age(now, zone) ?: return null
        // Age 30 gives 190, age 90 gives 130 and is raised to 140, and a birthdate after now gives
        // over 220 and is cut to 220.
        return (220 - years).coerceIn(140, 220)
    }
}
