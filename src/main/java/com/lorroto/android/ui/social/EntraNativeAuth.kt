/*
 * Runs the app's email one-time-code sign-in on top of MSAL native auth. It builds one client
 * lazily from a raw config resource. startEmailSignIn tries sign-in first, falls back to sign-up
 * when the user is unknown, and stores the resulting code-required state. resendEmailCode and
 * verifyEmailCode then act on whichever stored state exists, so startEmailSignIn must run first or
 * they throw NO_PENDING_CODE. accessToken and signOut use the client's current account, and every
 * library error is mapped to a SocialException carrying a user-facing message.
 */
package com.lorroto.android.ui.social

import android.content.Context
import com.lorroto.android.R
import com.lorroto.core.social.EmailCodeChallenge
import com.lorroto.core.social.SocialAuth
import com.lorroto.core.social.SocialError
import com.lorroto.core.social.SocialErrorException
import com.lorroto.core.social.SocialException
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.nativeauth.INativeAuthPublicClientApplication
import com.microsoft.identity.nativeauth.UserAttributes
import com.microsoft.identity.nativeauth.parameters.NativeAuthGetAccessTokenParameters
import com.microsoft.identity.nativeauth.parameters.NativeAuthSignInContinuationParameters
import com.microsoft.identity.nativeauth.parameters.NativeAuthSignInParameters
import com.microsoft.identity.nativeauth.parameters.NativeAuthSignUpParameters
import com.microsoft.identity.nativeauth.statemachine.errors.BrowserRequiredError
import com.microsoft.identity.nativeauth.statemachine.errors.Error
import com.microsoft.identity.nativeauth.statemachine.errors.SignInError
import com.microsoft.identity.nativeauth.statemachine.errors.SubmitCodeError
import com.microsoft.identity.nativeauth.statemachine.results.GetAccessTokenResult
import com.microsoft.identity.nativeauth.statemachine.results.GetAccountResult
import com.microsoft.identity.nativeauth.statemachine.results.SignInResendCodeResult
import com.microsoft.identity.nativeauth.statemachine.results.SignInResult
import com.microsoft.identity.nativeauth.statemachine.results.SignUpResendCodeResult
import com.microsoft.identity.nativeauth.statemachine.results.SignUpResult
import com.microsoft.identity.nativeauth.statemachine.states.SignInCodeRequiredState
import com.microsoft.identity.nativeauth.statemachine.states.SignUpCodeRequiredState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class EntraNativeAuth(context: Context) : SocialAuth {
    /**
     * The application context is kept because the client and flow state outlive any single screen.
     */
    private val context = context.applicationContext
    private val mutex = Mutex()
    /**
     * These fields are volatile so a read outside the mutex sees the latest write from another
     * thread; only client creation is serialized by the mutex, and the flow fields are not locked.
     */
    @Volatile
    private var application: INativeAuthPublicClientApplication? = null
    @Volatile
    private var signInState: SignInCodeRequiredState? = null
    @Volatile
    private var signUpState: SignUpCodeRequiredState? = null
    @Volatile
    private var pendingEmail: String? = null
    /**
     * The same scope list is requested for sign-in, sign-up, the post-sign-up continuation and
     * token calls.
     */
    private val scopes = listOf("api://00000000-0000-0000-0000-000000000000/access_as_user")

    /**
     * Returns the cached client or creates it once, using double-checked locking. Creation runs on
     * the IO dispatcher, and any exception becomes NOT_CONFIGURED without caching, so a later call
     * tries again.
     */
    private suspend fun app(): INativeAuthPublicClientApplication {
        application?.let { return it }
        // Checked again under the lock so the client is created only once.
        return mutex.withLock {
            application ?: withContext(Dispatchers.IO) {
                try {
                    PublicClientApplication.createNativeAuthPublicClientApplication(context, R.raw.msal_native_auth)
                } catch (e: Exception) {
                    throw SocialException(NOT_CONFIGURED, e)
                }
            }.also { application = it }
        }
    }

    /**
     * Yields null for any result other than AccountFound, including error results, so callers
     * treat errors as "no account".
     */
    private suspend fun account() = (app().getCurrentAccount() as? GetAccountResult.AccountFound)?.resultValue

    /**
     * This is true only when the client reports a current account; it can throw NOT_CONFIGURED
     * through app().
     */
    override suspend fun isSignedIn() = account() != null

    override suspend fun startEmailSignIn(email: String): EmailCodeChallenge {
        val msal = app()
        // Clearing old flow state and signing out any existing account makes each attempt start
        // fresh, so leftover states from an earlier email are never reused.
        resetFlow()
        account()?.signOut()
        pendingEmail = email
        val params = NativeAuthSignInParameters(email)
        params.scopes = scopes
        return when (val result = msal.signIn(params)) {
            is SignInResult.CodeRequired -> {
                signInState = result.nextState
                EmailCodeChallenge(result.sentTo, result.codeLength)
            }
            is SignInError -> if (result.isUserNotFound()) startSignUp(msal, email) else throw failure(result)
            is SignInResult.PasswordRequired,
            is SignInResult.MFARequired,
            is SignInResult.StrongAuthMethodRegistrationRequired -> throw SocialException(UNSUPPORTED)
            else -> throw SocialException(FAILED)
        }
    }

    override suspend fun resendEmailCode(): EmailCodeChallenge {
        signInState?.let {
            // Each successful resend replaces the stored state with nextState, so the next verify
            // uses the latest state.
            return when (val result = it.resendCode()) {
                is SignInResendCodeResult.Success -> {
                    signInState = result.nextState
                    EmailCodeChallenge(result.sentTo, result.codeLength)
                }
                is Error -> throw failure(result)
                else -> throw SocialException(FAILED)
            }
        }
        val state = signUpState
            ?: throw SocialException(NO_PENDING_CODE)
        return when (val result = state.resendCode()) {
            is SignUpResendCodeResult.Success -> {
                signUpState = result.nextState
                EmailCodeChallenge(result.sentTo, result.codeLength)
            }
            is Error -> throw failure(result)
            else -> throw SocialException(FAILED)
        }
    }

    override suspend fun verifyEmailCode(code: String) {
        // A wrong code throws without touching the stored state, so the user can retry the same
        // flow; only Complete clears it.
        signInState?.let {
            when (val result = it.submitCode(code)) {
                is SignInResult.Complete -> { resetFlow(); return }
                is SubmitCodeError -> throw codeFailure(result)
                is SignInResult.MFARequired,
                is SignInResult.StrongAuthMethodRegistrationRequired -> throw SocialException(UNSUPPORTED)
                is Error -> throw failure(result)
                else -> throw SocialException(FAILED)
            }
        }

        val state = signUpState
            ?: throw SocialException(NO_PENDING_CODE)
        // The type is Any because the value may be replaced by the result of submitAttributes,
        // which has a different type.
        var signUpResult: Any = state.submitCode(code)
        if (signUpResult is SignUpResult.AttributesRequired) {
            // Null names are dropped and an empty list passes. A request for displayName alone is
            // met automatically; anything else is unsupported.
            val onlyDisplayName = signUpResult.requiredAttributes.mapNotNull { it.attributeName }.all { it == "displayName" }
            if (!onlyDisplayName) throw SocialException(UNSUPPORTED)
            val fallback = pendingEmail?.substringBefore('@')?.ifBlank { null } ?: "Lorroto user"
            signUpResult = signUpResult.nextState.submitAttributes(
                UserAttributes.Builder().displayName(fallback).build()
            )
        }

        // A second AttributesRequired after submitting the display name is treated as unsupported.
        val complete = signUpResult as? SignUpResult.Complete
            ?: when (signUpResult) {
                is SubmitCodeError -> throw codeFailure(signUpResult)
                is SignUpResult.AttributesRequired,
                is SignUpResult.PasswordRequired -> throw SocialException(UNSUPPORTED)
                is Error -> throw failure(signUpResult)
                else -> throw SocialException(FAILED)
            }
        // A finished sign-up is continued straight into sign-in so the new account becomes the
        // current one; the flow is reset only if that sign-in completes.
        val continuation = complete.nextState
        val continuationParams = NativeAuthSignInContinuationParameters()
        continuationParams.scopes = scopes
        when (val signInResult = continuation.signInWithParameters(continuationParams)) {
            is SignInResult.Complete -> resetFlow()
            is Error -> throw failure(signInResult)
            else -> throw SocialException(UNSUPPORTED)
        }
    }

    @Throws(SocialException::class)
    override suspend fun accessToken(forceRefresh: Boolean): String {
        // A missing account raises the typed NOT_SIGNED_IN error rather than a message exception,
        // so callers can tell it apart.
        val account = account() ?: throw SocialErrorException(SocialError.NOT_SIGNED_IN)
        val params = NativeAuthGetAccessTokenParameters()
        params.forceRefresh = forceRefresh
        params.scopes = scopes
        return when (val result = account.getAccessToken(params)) {
            is GetAccessTokenResult.Complete -> result.resultValue.accessToken
            is Error -> throw failure(result)
            else -> throw SocialException(FAILED)
        }
    }

    override suspend fun signOut() {
        resetFlow()
        // Failures, including a client that cannot be configured, are swallowed so signing out
        // does not throw.
        runCatching { app().getCurrentAccount().let { (it as? GetAccountResult.AccountFound)?.resultValue?.signOut() } }
    }

    private suspend fun startSignUp(msal: INativeAuthPublicClientApplication, email: String): EmailCodeChallenge {
        val params = NativeAuthSignUpParameters(email)
        params.scopes = scopes
        return when (val result = msal.signUp(params)) {
            is SignUpResult.CodeRequired -> {
                signUpState = result.nextState
                EmailCodeChallenge(result.sentTo, result.codeLength)
            }
            is Error -> throw failure(result)
            else -> throw SocialException(FAILED)
        }
    }

    private fun resetFlow() { signInState = null; signUpState = null; pendingEmail = null }
    /**
     * An invalid code maps to the typed INVALID_CODE error so the caller can ask for the code
     * again; other code errors go through failure.
     */
    private fun codeFailure(error: SubmitCodeError) =
        if (error.isInvalidCode()) SocialErrorException(SocialError.INVALID_CODE) else failure(error)
    /**
     * A browser-required error is reported as unsupported; otherwise the library's message is
     * used, and a null or blank message becomes FAILED.
     */
    private fun failure(error: Error) = when {
        error is BrowserRequiredError && error.isBrowserRequired() -> SocialException(UNSUPPORTED)
        else -> SocialException(error.errorMessage?.ifBlank { null } ?: FAILED)
    }

    /**
     * These strings become exception messages shown to the user.
     */
    companion object {
        const val NOT_CONFIGURED = "Sign-in isn't configured."
        const val FAILED = "Sign-in failed. Try again."
        const val NO_PENDING_CODE = "Ask for a new code."
        const val UNSUPPORTED = "This account needs a sign-in method Lorroto doesn't support."
    }
}
