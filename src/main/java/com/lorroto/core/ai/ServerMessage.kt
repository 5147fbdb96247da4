/*
 * Serializable holder for one optional message; a missing field decodes to null.
 */
package com.lorroto.core.ai

import kotlinx.serialization.Serializable

@Serializable
internal class ServerMessage(val message: String? = null)
