package com.lorroto.core

/**
 * Posición dentro de la sesión: índice del bloque y (dentro del bloque) del
 * ejercicio y de la serie.
 */
data class SessionCursor(val blockIndex: Int, val exerciseIndex: Int, val setIndex: Int)
