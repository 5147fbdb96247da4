/*
 * Immutable value that pairs a default-on flag with a detail string.
 */
package com.lorroto.android.ui.social

data class ShareOption(
    val defaultOn: Boolean,
    val detail: String,
)
