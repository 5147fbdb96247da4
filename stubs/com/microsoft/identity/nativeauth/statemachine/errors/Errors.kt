// Stands in for MSAL native auth's error results (see NativeAuth.kt in the stand-in).
package com.microsoft.identity.nativeauth.statemachine.errors

import com.microsoft.identity.nativeauth.statemachine.results.SignInResult
import com.microsoft.identity.nativeauth.statemachine.results.SignUpResult

/**
 * Error results for sign-in and code submission; each check compares errorType to a fixed string.
 */
open class Error(val errorType: String?, val errorMessage: String?)

interface BrowserRequiredError {
    fun isBrowserRequired(): Boolean
}

class SignInError(errorType: String?, errorMessage: String?) : Error(errorType, errorMessage), SignInResult {
    fun isUserNotFound() = errorType == "user_not_found"
}

class SubmitCodeError(errorType: String?, errorMessage: String?) :
    Error(errorType, errorMessage), SignInResult, SignUpResult, BrowserRequiredError {
    fun isInvalidCode() = errorType == "invalid_code"
    override fun isBrowserRequired() = errorType == "browser_required"
}
