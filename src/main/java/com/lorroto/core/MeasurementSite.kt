package com.lorroto.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Catálogo cerrado de puntos de medición.
 *
 * Cada punto guarda su valor en la unidad de [unitKind] (cm, kg o %).
 */
@Serializable
enum class MeasurementSite(val rawValue: String) {
    // ── Circunferencias (unitKind LENGTH, valor en cm) ──
    @SerialName("neck") NECK("neck"),
    @SerialName("shoulders") SHOULDERS("shoulders"),
    @SerialName("chest") CHEST("chest"),
    @SerialName("bicepsLeft") BICEPS_LEFT("bicepsLeft"),
    @SerialName("bicepsRight") BICEPS_RIGHT("bicepsRight"),
    @SerialName("forearmLeft") FOREARM_LEFT("forearmLeft"),
    @SerialName("forearmRight") FOREARM_RIGHT("forearmRight"),
    @SerialName("abdomen") ABDOMEN("abdomen"),
    @SerialName("waist") WAIST("waist"),
    @SerialName("hips") HIPS("hips"),
    @SerialName("thighLeft") THIGH_LEFT("thighLeft"),
    @SerialName("thighRight") THIGH_RIGHT("thighRight"),
    @SerialName("calfLeft") CALF_LEFT("calfLeft"),
    @SerialName("calfRight") CALF_RIGHT("calfRight"),

    // ── Escalares ──
    @SerialName("weight") WEIGHT("weight"),       // MASS, valor en kg
    @SerialName("bodyFat") BODY_FAT("bodyFat"),    // PERCENT, valor en %
    @SerialName("leanMass") LEAN_MASS("leanMass"),  // MASS, valor en kg
    /**
     * A new scalar must also be excluded in isCircumference and listed in sortIndex. Otherwise it
     * counts as a circumference and defaults to cm in unitKind.
     */
    @SerialName("height") HEIGHT("height"),;       // LENGTH, valor en cm

    /**
     * id is the same string as rawValue and the serial name.
     */
    val id: String get() = rawValue

    /** Circunferencias: todo punto que no es un escalar. */
    val isCircumference: Boolean get() = this != WEIGHT && this != BODY_FAT && this != LEAN_MASS && this != HEIGHT

    /**
     * There is no else branch, so a new entry fails to compile until it gets a name here and in
     * howTo.
     */
    val displayName: String get() = when (this) {
        NECK -> t("Neck")
        SHOULDERS -> t("Shoulders")
        CHEST -> t("Chest")
        BICEPS_LEFT -> t("Arm (L)")
        BICEPS_RIGHT -> t("Arm (R)")
        FOREARM_LEFT -> t("Forearm (L)")
        FOREARM_RIGHT -> t("Forearm (R)")
        ABDOMEN -> t("Abdomen")
        WAIST -> t("Waist")
        HIPS -> t("Hips")
        THIGH_LEFT -> t("Thigh (L)")
        THIGH_RIGHT -> t("Thigh (R)")
        CALF_LEFT -> t("Calf (L)")
        CALF_RIGHT -> t("Calf (R)")
        WEIGHT -> t("Weight")
        BODY_FAT -> t("Body fat")
        LEAN_MASS -> t("Lean mass")
        HEIGHT -> t("Height")
    }

    /** Abdomen, cintura y grasa corporal: bajar es mejorar. */
    val lowerIsBetter: Boolean get() = this == ABDOMEN || this == WAIST || this == BODY_FAT

    /** El par simétrico (Biceps L↔R, Calf L↔R, etc.); null si no tiene. */
    val mirror: MeasurementSite? get() = when (this) {
        // Pairs must stay symmetric: the mirror of a mirror is the site itself.
        BICEPS_LEFT -> BICEPS_RIGHT
        BICEPS_RIGHT -> BICEPS_LEFT
        FOREARM_LEFT -> FOREARM_RIGHT
        FOREARM_RIGHT -> FOREARM_LEFT
        THIGH_LEFT -> THIGH_RIGHT
        THIGH_RIGHT -> THIGH_LEFT
        CALF_LEFT -> CALF_RIGHT
        CALF_RIGHT -> CALF_LEFT
        else -> null
    }

    /**
     * Músculos relacionados con esta circunferencia.
     * Abdomen, cintura y los escalares no tienen ninguno.
     */
    val relatedMuscles: List<Muscle> get() = when (this) {
        // A new circumference falls into else and silently gets no muscles.
        NECK -> listOf(Muscle.NECK, Muscle.TRAPS)
        SHOULDERS -> listOf(Muscle.SHOULDERS)
        CHEST -> listOf(Muscle.CHEST)
        BICEPS_LEFT, BICEPS_RIGHT -> listOf(Muscle.BICEPS, Muscle.TRICEPS)
        FOREARM_LEFT, FOREARM_RIGHT -> listOf(Muscle.FOREARMS)
        HIPS -> listOf(Muscle.GLUTES)
        THIGH_LEFT, THIGH_RIGHT -> listOf(Muscle.QUADRICEPS, Muscle.HAMSTRINGS)
        CALF_LEFT, CALF_RIGHT -> listOf(Muscle.CALVES)
        else -> emptyList()
    }

    /** Instrucción de medición. */
    val howTo: String get() = when (this) {
        NECK -> t("Below the Adam's apple, looking straight ahead.")
        SHOULDERS -> t("Widest point around the deltoids, arms relaxed at your sides.")
        CHEST -> t("Arms relaxed, tape under the armpits across the nipples, after a normal exhale.")
        BICEPS_LEFT, BICEPS_RIGHT -> t("Flexed, at the peak of the biceps.")
        FOREARM_LEFT, FOREARM_RIGHT -> t("Widest point, arm straight, fist clenched.")
        ABDOMEN -> t("At the navel, relaxed, after a normal exhale.")
        WAIST -> t("Narrowest point between the ribs and the navel, after a normal exhale.")
        HIPS -> t("Widest point of the glutes, feet together.")
        THIGH_LEFT, THIGH_RIGHT -> t("Just below the glute fold, standing relaxed.")
        CALF_LEFT, CALF_RIGHT -> t("Widest point, standing with weight on both feet.")
        WEIGHT -> t("Morning, after the bathroom, before eating.")
        BODY_FAT -> t("Same device and time of day for consistency.")
        LEAN_MASS -> t("From a body composition scale or scan.")
        HEIGHT -> t("Standing straight, without shoes.")
    }

    /** Tipo de unidad que la métrica almacena. */
    val unitKind: UnitKind get() = when (this) {
        // Everything else, including HEIGHT, is LENGTH, so unitLabel shows cm for it.
        WEIGHT, LEAN_MASS -> UnitKind.MASS
        BODY_FAT -> UnitKind.PERCENT
        else -> UnitKind.LENGTH
    }

    /** Etiqueta de unidad sin convertir (las circunferencias/altura son SIEMPRE cm). */
    val unitLabel: String get() = when (unitKind) {
        // Labels are fixed, and no conversion to other units happens here.
        UnitKind.LENGTH -> "cm"
        UnitKind.MASS -> "kg"
        UnitKind.PERCENT -> "%"
    }

    /** Orden canónico de presentación (escalares arriba, circunferencias en orden). */
    val sortIndex: Int
        get() = (listOf(WEIGHT, BODY_FAT, LEAN_MASS, HEIGHT) + circumferences).indexOf(this)
            .takeIf { it >= 0 } ?: 99

    enum class UnitKind { LENGTH, MASS, PERCENT }

    /**
     * circumferences keeps declaration order and is built once, on first use. sortIndex relies on
     * it, so reordering the entries reorders the display.
     */
    companion object {
        /** Solo las circunferencias. */
        val circumferences: List<MeasurementSite> by lazy { entries.filter { it.isCircumference } }
    }
}
