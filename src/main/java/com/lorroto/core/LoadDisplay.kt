package com.lorroto.core

/**
 * Converts between the stored kg "load" value and the value the user enters/sees for a given
 * [LoadKind] under [WeightEntrySettings]. Stored values are always normalized to kg.
 */
object LoadDisplay {
    /** Canonical stored value -> displayed in the user's chosen entry terms. */
    fun displayValue(stored: Double, kind: LoadKind, barWeight: Double, settings: WeightEntrySettings): Double {
        var kg = stored
        when (kind) {
            // Stored dumbbell load is per dumbbell. TOTAL mode shows the pair, so 20 kg stored
            // shows as 40.
            LoadKind.DUMBBELL -> if (settings.dumbbellMode == DumbbellEntryMode.TOTAL) kg *= 2.0
            LoadKind.BARBELL -> when (settings.barbellMode) {
                BarbellEntryMode.TOTAL_INCLUDING_BAR -> return settings.unit.fromKg(kg)
                BarbellEntryMode.PLATES_PER_SIDE -> {
                    // For example, 100 kg stored on a 20 kg bar shows 40 per side. A load lighter
                    // than the bar shows 0, not a negative value.
                    kg = maxOf(0.0, (kg - barWeight) / 2.0)
                    return settings.unit.fromKg(kg)
                }
                BarbellEntryMode.PLATES_TOTAL -> {
                    kg = maxOf(0.0, kg - barWeight)
                    return settings.unit.fromKg(kg)
                }
            }
            else -> {}
        }
        return settings.unit.fromKg(kg)
    }

    /** Value typed by the user in [displayValue] terms -> canonical stored value (kg). */
    fun storedValue(display: Double, kind: LoadKind, barWeight: Double, settings: WeightEntrySettings): Double {
        // This converts to kg first, so barWeight must be in kg, matching how displayValue uses
        // it.
        var k = settings.unit.toKg(display)
        when (kind) {
            LoadKind.DUMBBELL -> if (settings.dumbbellMode == DumbbellEntryMode.TOTAL) k /= 2.0
            LoadKind.BARBELL -> when (settings.barbellMode) {
                BarbellEntryMode.TOTAL_INCLUDING_BAR -> return k
                // This inverts the per-side display: 40 per side on a 20 kg bar stores 100.
                BarbellEntryMode.PLATES_PER_SIDE -> return k * 2.0 + barWeight
                BarbellEntryMode.PLATES_TOTAL -> return k + barWeight
            }
            else -> {}
        }
        return k
    }

    /** Column heading for the load input; matches the value convention above. */
    fun columnTitle(kind: LoadKind, settings: WeightEntrySettings): String {
        val unitLabel = if (settings.unit == WeightUnit.KG) t("KG") else t("LB")
        return when (kind) {
            LoadKind.DUMBBELL -> if (settings.dumbbellMode == DumbbellEntryMode.TOTAL) t("%1\$s PAIR", unitLabel) else t("%1\$s / DB", unitLabel)
            LoadKind.BARBELL -> when (settings.barbellMode) {
                BarbellEntryMode.PLATES_PER_SIDE -> t("%1\$s / SIDE", unitLabel)
                BarbellEntryMode.PLATES_TOTAL -> t("PLATES")
                BarbellEntryMode.TOTAL_INCLUDING_BAR -> unitLabel
            }
            LoadKind.BODYWEIGHT -> "+$unitLabel" // weight added to bodyweight
            else -> unitLabel
        }
    }

    /** Load of a single set from its stored value, as counted toward volume. */
    fun effectiveLoad(stored: Double, kind: LoadKind, isUnilateral: Boolean): Double =
        when (kind) {
            // Both dumbbells count, except for one-arm work.
            LoadKind.DUMBBELL -> if (isUnilateral) stored else stored * 2.0
            // No load — counts toward volume as 0.
            LoadKind.TIMED, LoadKind.CARDIO -> 0.0
            // Barbell / plate-loaded / stack / bodyweight: the stored number is the load.
            else -> stored
        }
}
