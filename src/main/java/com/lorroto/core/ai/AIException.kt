package com.lorroto.core.ai

/**
 * A failure from a hosted-model call.
 */
open class AIException(message: String, cause: Throwable? = null) : Exception(message, cause)
