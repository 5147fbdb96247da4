// Stands in for MSAL native auth's flow states (see NativeAuth.kt in the stand-in): each code
// state accepts only the code that was logged for it; a wrong one is an invalid_code error and
// the state stays usable.
package com.microsoft.identity.nativeauth.statemachine.states

import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.nativeauth.NativeAuthStandIn
import com.microsoft.identity.nativeauth.NativeAuthStandIn.CODE_LENGTH
import com.microsoft.identity.nativeauth.RequiredUserAttribute
import com.microsoft.identity.nativeauth.UserAttributes
import com.microsoft.identity.nativeauth.parameters.NativeAuthGetAccessTokenParameters
import com.microsoft.identity.nativeauth.parameters.NativeAuthSignInContinuationParameters
import com.microsoft.identity.nativeauth.statemachine.errors.SubmitCodeError
import com.microsoft.identity.nativeauth.statemachine.results.GetAccessTokenResult
import com.microsoft.identity.nativeauth.statemachine.results.SignInResendCodeResult
import com.microsoft.identity.nativeauth.statemachine.results.SignInResult
import com.microsoft.identity.nativeauth.statemachine.results.SignUpResendCodeResult
import com.microsoft.identity.nativeauth.statemachine.results.SignUpResult

private fun wrongCode() = SubmitCodeError("invalid_code", "The code is wrong.")

class SignInCodeRequiredState internal constructor(
    private val app: NativeAuthStandIn.Application,
    private val email: String,
    private val code: String,
) {
    // The code is compared locally with the one this state was built with, whereas MSAL sends it
    // to the service to be verified.
    suspend fun submitCode(code: String): SignInResult =
        if (code == this.code) SignInResult.Complete(app.signInAs(email)) else wrongCode()

    suspend fun resendCode(): SignInResendCodeResult =
        SignInResendCodeResult.Success(SignInCodeRequiredState(app, email, NativeAuthStandIn.sendCode(email)), email, CODE_LENGTH)
}

class SignUpCodeRequiredState internal constructor(
    private val app: NativeAuthStandIn.Application,
    private val email: String,
    private val code: String,
) {
    /** The tenant's sign-up flow collects a display name after the code. */
    suspend fun submitCode(code: String): SignUpResult =
        if (code == this.code) SignUpResult.AttributesRequired(SignUpAttributesRequiredState(app, email), listOf(RequiredUserAttribute("displayName")))
        else wrongCode()

    suspend fun resendCode(): SignUpResendCodeResult =
        SignUpResendCodeResult.Success(SignUpCodeRequiredState(app, email, NativeAuthStandIn.sendCode(email)), email, CODE_LENGTH)
}

class SignUpAttributesRequiredState internal constructor(
    private val app: NativeAuthStandIn.Application,
    private val email: String,
) {
    /**
     * The attributes argument is ignored and register is called at once, whereas MSAL submits the
     * attributes to the service.
     */
    suspend fun submitAttributes(attributes: UserAttributes): SignUpResult {
        NativeAuthStandIn.register(email)
        return SignUpResult.Complete(SignInContinuationState(app, email))
    }
}

class SignInContinuationState internal constructor(
    private val app: NativeAuthStandIn.Application,
    private val email: String,
) {
    suspend fun signInWithParameters(parameters: NativeAuthSignInContinuationParameters): SignInResult =
        SignInResult.Complete(app.signInAs(email))
}

/** A signed-in account. */
class AccountState internal constructor(
    private val app: NativeAuthStandIn.Application,
    internal val id: String,
    internal val email: String,
) {
    suspend fun signOut() {
        if (app.current?.id == id) app.current = null
    }

    /**
     * The parameters are ignored, so forceRefresh and scopes change nothing here, unlike MSAL,
     * which honours them.
     */
    suspend fun getAccessToken(parameters: NativeAuthGetAccessTokenParameters): GetAccessTokenResult =
        GetAccessTokenResult.Complete(object : IAuthenticationResult {
            override val accessToken = NativeAuthStandIn.token(this@AccountState)
        })
}
