/*
 * Defines the seventeen individual muscles and maps each one to a label and to one of the six
 * broader MuscleGroup values. Each constant is encoded by its SerialName, and id returns rawValue,
 * which holds the same string. Changing that string therefore changes both the stored form and the
 * id.
 */
package com.lorroto.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class Muscle(public val rawValue: String) {
    /**
     * Keep each SerialName equal to its rawValue. Encoding uses the SerialName while id returns
     * rawValue, so a mismatch would make id disagree with the serialized form.
     */
    @SerialName("abdominals") ABDOMINALS("abdominals"),
    @SerialName("abductors") ABDUCTORS("abductors"),
    @SerialName("adductors") ADDUCTORS("adductors"),
    @SerialName("biceps") BICEPS("biceps"),
    @SerialName("calves") CALVES("calves"),
    @SerialName("chest") CHEST("chest"),
    @SerialName("forearms") FOREARMS("forearms"),
    @SerialName("glutes") GLUTES("glutes"),
    @SerialName("hamstrings") HAMSTRINGS("hamstrings"),
    @SerialName("lats") LATS("lats"),
    /**
     * Raw values can contain spaces, e.g. LOWER_BACK encodes as "lower back", so they cannot be
     * derived from the constant names.
     */
    @SerialName("lower back") LOWER_BACK("lower back"),
    @SerialName("middle back") MIDDLE_BACK("middle back"),
    @SerialName("neck") NECK("neck"),
    @SerialName("quadriceps") QUADRICEPS("quadriceps"),
    @SerialName("shoulders") SHOULDERS("shoulders"),
    @SerialName("traps") TRAPS("traps"),
    @SerialName("triceps") TRICEPS("triceps");

    val id: String get() = rawValue

    /**
     * Each label goes through t, and some differ from the raw value, e.g. ABDOMINALS gives "Abs"
     * and QUADRICEPS gives "Quads".
     */
    val displayName: String
        get() = when (this) {
            ABDOMINALS -> t("Abs")
            ABDUCTORS -> t("Abductors")
            ADDUCTORS -> t("Adductors")
            BICEPS -> t("Biceps")
            CALVES -> t("Calves")
            CHEST -> t("Chest")
            FOREARMS -> t("Forearms")
            GLUTES -> t("Glutes")
            HAMSTRINGS -> t("Hamstrings")
            LATS -> t("Lats")
            LOWER_BACK -> t("Lower back")
            MIDDLE_BACK -> t("Middle back")
            NECK -> t("Neck")
            QUADRICEPS -> t("Quads")
            SHOULDERS -> t("Shoulders")
            TRAPS -> t("Traps")
            TRICEPS -> t("Triceps")
        }

    /**
     * The when has no else branch, so a new constant will not compile until it is given a group.
     * NECK is placed under SHOULDERS, and ABDOMINALS alone makes up CORE.
     */
    val group: MuscleGroup
        get() = when (this) {
            CHEST -> MuscleGroup.CHEST
            LATS, TRAPS, LOWER_BACK, MIDDLE_BACK -> MuscleGroup.BACK
            ABDUCTORS, ADDUCTORS, QUADRICEPS, HAMSTRINGS, GLUTES, CALVES -> MuscleGroup.LEGS
            SHOULDERS, NECK -> MuscleGroup.SHOULDERS
            BICEPS, TRICEPS, FOREARMS -> MuscleGroup.ARMS
            ABDOMINALS -> MuscleGroup.CORE
        }
}
