/*
 * Records a measurement site with a start value and an end value.
 */
package com.lorroto.core

data class BodyChange(val site: MeasurementSite, val start: Double, val end: Double)
