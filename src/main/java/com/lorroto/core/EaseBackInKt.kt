/*
 * Joins a count to its singular or plural word.
 */
package com.lorroto.core

/**
 * Only exactly 1 takes the singular, so 0 reads "0 days".
 */
private fun plural(n: Int, one: String, other: String): String =
    if (n == 1) "$n $one" else "$n $other"
