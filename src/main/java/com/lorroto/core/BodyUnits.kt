package com.lorroto.core

/** Body-monitoring unit conversion + display formatting. */
object BodyUnits {
    const val CM_PER_INCH = 2.54

    /** Stored (cm or kg) → the value to show in [unit]. Percent passes through. */
    fun display(stored: Double, site: MeasurementSite, unit: WeightUnit): Double = when (site.unitKind) {
        // An LB preference means lengths show in inches; any other unit keeps cm. Example: 38.1 cm
        // / 2.54 = 15.0 in.
        MeasurementSite.UnitKind.LENGTH -> if (unit == WeightUnit.LB) stored / CM_PER_INCH else stored
        // Mass conversion is left to WeightUnit, so kg stays the stored unit.
        MeasurementSite.UnitKind.MASS -> unit.fromKg(stored)
        MeasurementSite.UnitKind.PERCENT -> stored
    }

    /** A value entered in [unit] → the stored unit (cm or kg). */
    fun stored(display: Double, site: MeasurementSite, unit: WeightUnit): Double = when (site.unitKind) {
        // Inverse of display, so entered values round-trip: 15 in × 2.54 = 38.1 cm.
        MeasurementSite.UnitKind.LENGTH -> if (unit == WeightUnit.LB) display * CM_PER_INCH else display
        MeasurementSite.UnitKind.MASS -> unit.toKg(display)
        MeasurementSite.UnitKind.PERCENT -> display
    }

    /** Display label for a site given the preferred unit. */
    fun label(site: MeasurementSite, unit: WeightUnit): String = when (site.unitKind) {
        MeasurementSite.UnitKind.LENGTH -> lengthLabel(unit)
        MeasurementSite.UnitKind.MASS -> HistoryFormat.unitSymbol(unit)
        MeasurementSite.UnitKind.PERCENT -> "%"
    }

    /**
     * Lengths follow the weight preference: LB picks inches.
     */
    fun lengthLabel(unit: WeightUnit): String = if (unit == WeightUnit.LB) "in" else "cm"

    /** A length (stored in cm) → the value to show in [unit]. */
    fun length(cm: Double, unit: WeightUnit): Double =
        round1(if (unit == WeightUnit.LB) cm / CM_PER_INCH else cm)

    /**
     * Rounds to one decimal, e.g. 15.04 → 150.4 → 150 → 15.0.
     */
    fun round1(value: Double): Double = (value * 10.0).swiftRounded() / 10.0

    /** Display text for a stored measurement value (e.g. "38.1 cm" / "15.0 in", "9.2 %"). */
    fun text(stored: Double, site: MeasurementSite, unit: WeightUnit): String =
        "${HistoryFormat.number(round1(display(stored, site, unit)))} ${label(site, unit)}"
}
