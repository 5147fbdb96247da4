package com.lorroto.android.ui

import kotlinx.serialization.Serializable

/** Data / privacy + terms screen. */
@Serializable data object LegalRoute
