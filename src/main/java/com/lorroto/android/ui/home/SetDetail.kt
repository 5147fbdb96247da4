package com.lorroto.android.ui.home

import androidx.compose.runtime.MutableState

/** Sets the detail text to show. */
internal class SetDetail(private val detail: MutableState<String?>) : (String) -> Unit {
    /**
     * Passes the text straight to setDetail with the captured state.
     */
    override fun invoke(p1: String) = setDetail(detail, p1)
}
