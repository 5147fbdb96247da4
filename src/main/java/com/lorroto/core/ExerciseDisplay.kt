/*
 * Adds translated labels to Exercise.Level and Exercise.Mechanic as extension properties,
 * recomputed through t on each read.
 */
package com.lorroto.core

val Exercise.Level.displayName: String
    get() = when (this) {
        Exercise.Level.BEGINNER -> t("Beginner")
        Exercise.Level.INTERMEDIATE -> t("Intermediate")
        Exercise.Level.EXPERT -> t("Expert")
    }

val Exercise.Mechanic.displayName: String
    get() = when (this) {
        Exercise.Mechanic.COMPOUND -> t("Compound")
        Exercise.Mechanic.ISOLATION -> t("Isolation")
    }
