// Stands in for MSAL native auth's flow results (see NativeAuth.kt in the stand-in). The
// password, MFA and strong-auth results exist for the caller's checks; the stand-in's one-time-code
// flow never produces them.
package com.microsoft.identity.nativeauth.statemachine.results

import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.nativeauth.RequiredUserAttribute
import com.microsoft.identity.nativeauth.statemachine.states.AccountState
import com.microsoft.identity.nativeauth.statemachine.states.SignInCodeRequiredState
import com.microsoft.identity.nativeauth.statemachine.states.SignInContinuationState
import com.microsoft.identity.nativeauth.statemachine.states.SignUpAttributesRequiredState
import com.microsoft.identity.nativeauth.statemachine.states.SignUpCodeRequiredState

/**
 * These are the result types returned by the sign-in, sign-up, resend-code, account and token
 * calls. A caller learns the outcome from which subclass it gets, then reads the next state or
 * value from it.
 */
interface SignInResult {
    class CodeRequired(val nextState: SignInCodeRequiredState, val sentTo: String, val codeLength: Int) : SignInResult
    class PasswordRequired : SignInResult
    class MFARequired : SignInResult
    class StrongAuthMethodRegistrationRequired : SignInResult
    class Complete(val resultValue: AccountState) : SignInResult
}

interface SignUpResult {
    class CodeRequired(val nextState: SignUpCodeRequiredState, val sentTo: String, val codeLength: Int) : SignUpResult
    class AttributesRequired(val nextState: SignUpAttributesRequiredState, val requiredAttributes: List<RequiredUserAttribute>) : SignUpResult
    class PasswordRequired : SignUpResult
    class Complete(val nextState: SignInContinuationState) : SignUpResult
}

interface SignInResendCodeResult {
    class Success(val nextState: SignInCodeRequiredState, val sentTo: String, val codeLength: Int) : SignInResendCodeResult
}

interface SignUpResendCodeResult {
    class Success(val nextState: SignUpCodeRequiredState, val sentTo: String, val codeLength: Int) : SignUpResendCodeResult
}

interface GetAccountResult {
    class AccountFound(val resultValue: AccountState) : GetAccountResult
    class NoAccountFound : GetAccountResult
}

interface GetAccessTokenResult {
    class Complete(val resultValue: IAuthenticationResult) : GetAccessTokenResult
}
