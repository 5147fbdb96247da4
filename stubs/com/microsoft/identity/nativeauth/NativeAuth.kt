// Stands in for MSAL native auth (Entra External ID, email one-time code): the client interface,
// user attributes, and the in-memory tenant behind them. A code is "sent" by logging it under
// NativeAuthStandIn.LOG_TAG; only that code is accepted. An access token names its account as
// "stand-in:<account id>:<email>", which the social server stand-in reads.
package com.microsoft.identity.nativeauth

import android.util.Log
import com.microsoft.identity.nativeauth.parameters.NativeAuthSignInParameters
import com.microsoft.identity.nativeauth.parameters.NativeAuthSignUpParameters
import com.microsoft.identity.nativeauth.statemachine.errors.SignInError
import com.microsoft.identity.nativeauth.statemachine.results.GetAccountResult
import com.microsoft.identity.nativeauth.statemachine.results.SignInResult
import com.microsoft.identity.nativeauth.statemachine.results.SignUpResult
import com.microsoft.identity.nativeauth.statemachine.states.AccountState
import com.microsoft.identity.nativeauth.statemachine.states.SignInCodeRequiredState
import com.microsoft.identity.nativeauth.statemachine.states.SignUpCodeRequiredState
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

interface INativeAuthPublicClientApplication {
    suspend fun getCurrentAccount(): GetAccountResult
    suspend fun signIn(parameters: NativeAuthSignInParameters): SignInResult
    suspend fun signUp(parameters: NativeAuthSignUpParameters): SignUpResult
}

class UserAttributes(val attributes: Map<String, String>) {
    class Builder {
        private val attributes = mutableMapOf<String, String>()
        fun displayName(displayName: String) = apply { attributes["displayName"] = displayName }
        fun build() = UserAttributes(attributes.toMap())
    }
}

class RequiredUserAttribute(val attributeName: String?)

object NativeAuthStandIn {
    const val LOG_TAG = "EntraStandIn"
    const val CODE_LENGTH = 6

    /** The tenant's accounts: email (lowercase) to account id. */
    private val accounts = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()

    /** "Sends" a fresh code to [email]: writes it to the log and returns it. */
    internal fun sendCode(email: String): String {
        val code = (1..CODE_LENGTH).joinToString("") { random.nextInt(10).toString() }
        Log.i(LOG_TAG, "One-time code for $email: $code")
        return code
    }

    internal fun accountId(email: String): String? = accounts[email.lowercase()]

    internal fun register(email: String): String = accounts.getOrPut(email.lowercase()) { UUID.randomUUID().toString() }

    internal fun token(account: AccountState) = "stand-in:${account.id}:${account.email}"

    /** One client: it holds the signed-in account, as MSAL's account cache does. */
    class Application : INativeAuthPublicClientApplication {
        @Volatile internal var current: AccountState? = null

        override suspend fun getCurrentAccount(): GetAccountResult =
            current?.let { GetAccountResult.AccountFound(it) } ?: GetAccountResult.NoAccountFound()

        override suspend fun signIn(parameters: NativeAuthSignInParameters): SignInResult {
            val email = parameters.username
            if (accountId(email) == null) return SignInError("user_not_found", "No account for $email.")
            return SignInResult.CodeRequired(SignInCodeRequiredState(this, email, sendCode(email)), email, CODE_LENGTH)
        }

        override suspend fun signUp(parameters: NativeAuthSignUpParameters): SignUpResult {
            val email = parameters.username
            return SignUpResult.CodeRequired(SignUpCodeRequiredState(this, email, sendCode(email)), email, CODE_LENGTH)
        }

        internal fun signInAs(email: String): AccountState =
            AccountState(this, accountId(email) ?: register(email), email).also { current = it }
    }
}
