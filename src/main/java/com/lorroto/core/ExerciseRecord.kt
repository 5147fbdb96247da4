/*
 * Pairs a record's value with the date of its session.
 */
package com.lorroto.core

import java.time.Instant

data class ExerciseRecord<T>(val value: T, val date: Instant)
