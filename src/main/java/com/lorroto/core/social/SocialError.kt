/*
 * Lists a fixed set of social failures and maps each one to a user-facing message through t.
 */
package com.lorroto.core.social

import com.lorroto.core.t

// Errors

enum class SocialError {
    NOT_SIGNED_IN, INVALID_USERNAME, USERNAME_TAKEN, USER_NOT_FOUND,
    ALREADY_FRIENDS, REQUEST_PENDING, CANNOT_NUDGE, CANNOT_ADD_YOURSELF,
    INVALID_CODE;

    /**
     * Recomputed on each read, so t runs every time. The when has no else branch, so any new
     * constant needs a message here before it compiles.
     */
    val description: String
        get() = when (this) {
            NOT_SIGNED_IN -> t("Sign in first.")
            INVALID_USERNAME -> t("Use 3–20 letters, numbers, dots or underscores.")
            USERNAME_TAKEN -> t("That username is taken.")
            USER_NOT_FOUND -> t("No one with that username.")
            ALREADY_FRIENDS -> t("You're already friends.")
            REQUEST_PENDING -> t("Request already sent.")
            CANNOT_NUDGE -> t("You can nudge a friend once a day, after 3 days without a workout.")
            CANNOT_ADD_YOURSELF -> t("That's you.")
            INVALID_CODE -> t("That code isn't right. Check the email and try again.")
        }
}
