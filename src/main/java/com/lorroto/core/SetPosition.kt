package com.lorroto.core

/** Position of a set within a session, by exercise index and set index. */
public data class SetPosition(val exerciseIndex: Int, val setIndex: Int)
