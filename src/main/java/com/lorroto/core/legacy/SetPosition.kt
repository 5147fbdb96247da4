package com.lorroto.core.legacy

/**
 * Position of a set, given as the index of its exercise and the index of the set.
 */
data class SetPosition(val exerciseIndex: Int, val setIndex: Int)
