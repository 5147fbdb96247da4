/*
 * Serializable enum naming which of four kinds a set is.
 */
package com.lorroto.core.legacy

import kotlinx.serialization.Serializable

@Serializable
enum class SetType { WARMUP, NORMAL, DROP, FAILURE }
