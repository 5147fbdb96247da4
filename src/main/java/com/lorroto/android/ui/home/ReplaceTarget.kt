package com.lorroto.android.ui.home

/** Which routine entry a replacement targets. */
internal data class ReplaceTarget(val id: String, val exerciseId: String)
