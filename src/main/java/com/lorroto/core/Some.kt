package com.lorroto.core

/** Explicit "present" wrapper; the wrapped value may itself be null. */
data class Some<out T>(val value: T)
