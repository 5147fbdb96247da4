/*
 * Lists equipment kinds, each tied to one raw string that serves as both its serialized name and
 * its id, plus a translated label from t.
 */
package com.lorroto.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Equipment(val rawValue: String) {
    @SerialName("barbell") BARBELL("barbell"), @SerialName("e-z curl bar") EZ_BAR("e-z curl bar"), @SerialName("dumbbell") DUMBBELL("dumbbell"),
    @SerialName("kettlebells") KETTLEBELLS("kettlebells"), @SerialName("cable") CABLE("cable"), @SerialName("machine") MACHINE("machine"),
    @SerialName("body only") BODY_ONLY("body only"), @SerialName("bands") BANDS("bands"), @SerialName("medicine ball") MEDICINE_BALL("medicine ball"),
    @SerialName("exercise ball") EXERCISE_BALL("exercise ball"), @SerialName("foam roll") FOAM_ROLL("foam roll"), @SerialName("other") OTHER("other");

    val id: String get() = rawValue
    /**
     * Computed through t on every read; the exhaustive when means a new constant fails to compile
     * until it gets a label.
     */
    val displayName: String get() = when (this) {
        BARBELL -> t("Barbell"); EZ_BAR -> t("EZ Bar"); DUMBBELL -> t("Dumbbell")
        KETTLEBELLS -> t("Kettlebell"); CABLE -> t("Cable"); MACHINE -> t("Machine")
        BODY_ONLY -> t("Bodyweight"); BANDS -> t("Bands"); MEDICINE_BALL -> t("Medicine Ball")
        EXERCISE_BALL -> t("Exercise Ball"); FOAM_ROLL -> t("Foam Roll"); OTHER -> t("Other")
    }
}
