/*
 * One logged exercise from an imported workout, with its sets.
 */
package com.lorroto.core

data class ImportedExercise(
    val name: String,
    val supersetId: String?,
    val notes: String?,
    val sets: List<ImportedSet>,
)
