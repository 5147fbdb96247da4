/*
 * Without Pro a routine can be created only below two existing routines and a custom exercise only
 * below seven; Pro is allowed at both counts tested.
 */
package com.lorroto.core

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FreeTierTest {
    @Test
    fun freeUsersKeepAtMostTwoRoutines() {
        assertTrue(FreeTier.canCreateRoutine(isPro = false, routineCount = 1))
        assertFalse(FreeTier.canCreateRoutine(isPro = false, routineCount = 2))
        assertTrue(FreeTier.canCreateRoutine(isPro = true, routineCount = 2))
    }

    @Test
    fun freeUsersKeepAtMostSevenCustomExercises() {
        assertTrue(FreeTier.canCreateCustomExercise(isPro = false, customExerciseCount = 6))
        assertFalse(FreeTier.canCreateCustomExercise(isPro = false, customExerciseCount = 7))
        assertTrue(FreeTier.canCreateCustomExercise(isPro = true, customExerciseCount = 7))
    }
}
