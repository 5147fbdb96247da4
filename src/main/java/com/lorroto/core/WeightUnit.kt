package com.lorroto.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** User's preferred weight unit, with conversion to and from kg. */
@Serializable
enum class WeightUnit(val rawValue: String) {
    @SerialName("kg") KG("kg"),
    @SerialName("lb") LB("lb"),
    ;

    fun fromKg(kg: Double): Double = if (this == KG) kg else kg / KG_PER_LB
    fun toKg(value: Double): Double = if (this == KG) value else value * KG_PER_LB

    companion object {
        /**
         * Exact pound definition. LB.toKg(100.0) gives 45.359237, and fromKg divides by the same
         * factor.
         */
        const val KG_PER_LB = 0.453_592_37
    }
}
