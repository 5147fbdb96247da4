/*
 * Open base exception for social failures, with an optional cause.
 */
package com.lorroto.core.social

open class SocialException(message: String, cause: Throwable? = null) : Exception(message, cause)
