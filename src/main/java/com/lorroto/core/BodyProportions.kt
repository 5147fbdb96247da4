package com.lorroto.core

/** Body proportions from the profile, with sex-based fallbacks. */
data class BodyProportions(
    val height: Double? = null,
    val inseam: Double? = null,
    val upperBody: Double? = null,
    val weight: Double? = null,
    val female: Boolean = false,
) {
    /** Profile height (cm) if within a sane range, otherwise a sex-based default. */
    val stature: Double
        get() = height?.takeIf { it in 120.0..230.0 }
            ?: if (female) 165.0 else 178.0
}
