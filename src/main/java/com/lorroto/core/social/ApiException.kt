/*
 * Social-module error that carries the API's status code alongside its message.
 */
package com.lorroto.core.social

class ApiException(val status: Int, message: String) : SocialException(message)
