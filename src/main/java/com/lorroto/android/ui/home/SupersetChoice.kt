package com.lorroto.android.ui.home

/** A superset-group choice in the picker: the group's id, its member exercises, and an optional
 *  detail line. */
data class SupersetChoice(val id: String, val exercises: List<String>, val detail: String?)
