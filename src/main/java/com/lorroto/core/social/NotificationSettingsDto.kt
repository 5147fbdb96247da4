/*
 * Converts notification flags between NotificationSettings and a serializable form, where a
 * missing flag decodes as true and reactions uses the key "highFives".
 */
package com.lorroto.core.social

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Serialized form of [NotificationSettings]. */
@Serializable
data class NotificationSettingsDto(
    val friendRequests: Boolean = true,
    val friendWorkouts: Boolean = true,
    val nudges: Boolean = true,
    @SerialName("highFives") val reactions: Boolean = true,
) {
    /**
     * Passes the flags by position, so this order must follow the NotificationSettings
     * constructor.
     */
    fun settings(): NotificationSettings =
        NotificationSettings(friendRequests, friendWorkouts, nudges, reactions)

    companion object {
        // Inverse of settings(), copying each flag by name.
        fun of(s: NotificationSettings) =
            NotificationSettingsDto(
                friendRequests = s.friendRequests,
                friendWorkouts = s.friendWorkouts,
                nudges = s.nudges,
                reactions = s.reactions,
            )
    }
}
