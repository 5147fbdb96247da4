/*
 * Argument-free serializable data object, so all instances compare equal and print alike.
 */
package com.lorroto.android.ui

import kotlinx.serialization.Serializable

@Serializable
data object BackupRoute
