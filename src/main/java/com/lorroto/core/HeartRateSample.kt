/*
 * A serializable heart-rate reading: beats per minute at an offset.
 */
package com.lorroto.core

import kotlinx.serialization.Serializable

@Serializable
data class HeartRateSample(val offset: Double, val bpm: Int)
