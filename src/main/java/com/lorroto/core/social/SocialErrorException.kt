package com.lorroto.core.social

/**
 * Wraps a SocialError and uses its description as the message.
 */
class SocialErrorException(val error: SocialError) : SocialException(error.description)
