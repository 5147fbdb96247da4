// Stands in for MSAL native auth's parameter classes (see NativeAuth.kt in the stand-in).
package com.microsoft.identity.nativeauth.parameters

class NativeAuthSignInParameters(val username: String) {
    var scopes: List<String>? = null
}

class NativeAuthSignUpParameters(val username: String) {
    var scopes: List<String>? = null
}

class NativeAuthSignInContinuationParameters {
    var scopes: List<String>? = null
}

class NativeAuthGetAccessTokenParameters {
    var forceRefresh: Boolean = false
    var scopes: List<String>? = null
}
