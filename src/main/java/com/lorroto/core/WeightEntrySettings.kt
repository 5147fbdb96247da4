/*
 * Holds serializable weight-entry preferences. Every field has a default, yet @Required makes
 * decoding fail when any field is absent from the input, while a plain constructor call still uses
 * the defaults.
 */
package com.lorroto.core

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/** Cross-app weight-entry preferences. */
@Serializable
data class WeightEntrySettings(
    @Required val unit: WeightUnit = WeightUnit.KG,
    @Required val dumbbellMode: DumbbellEntryMode = DumbbellEntryMode.PER_IMPLEMENT,
    @Required val barbellMode: BarbellEntryMode = BarbellEntryMode.TOTAL_INCLUDING_BAR,
    @Required val defaultBarWeight: Double = 20.0,
    /** Available plate denominations, heaviest first. */
    @Required val availablePlates: List<Double> = listOf(25.0, 20.0, 15.0, 10.0, 5.0, 2.5, 1.25),
) {
    companion object {
        /**
         * The all-defaults instance: kg units, a 20.0 bar and plates from 25.0 down to 1.25.
         */
        val DEFAULT = WeightEntrySettings()
    }
}
