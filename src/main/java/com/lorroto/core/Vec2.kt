package com.lorroto.core

/** A 2-D point or vector in cm, y growing downward. */
data class Vec2(val x: Double, val y: Double)
