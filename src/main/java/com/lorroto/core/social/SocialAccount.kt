package com.lorroto.core.social

import java.time.Instant

// Public types

data class SocialAccount(
    val userId: String,
    val profile: SocialUser?,
    val signedInAt: Instant,
)
