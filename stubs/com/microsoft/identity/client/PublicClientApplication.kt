// Stands in for MSAL's (Microsoft Authentication Library) native-auth entry point, which signs in
// to Entra External ID with an emailed one-time code. Only what EntraNativeAuth calls is here; the
// "tenant" is in memory and the code is "sent" by writing it to the log (NativeAuthStandIn).
package com.microsoft.identity.client

import android.content.Context
import com.microsoft.identity.nativeauth.INativeAuthPublicClientApplication
import com.microsoft.identity.nativeauth.NativeAuthStandIn
import org.json.JSONObject

open class PublicClientApplication {
    companion object {
        /** Reads the native-auth configuration (a raw JSON resource) and returns a client for it. */
        @JvmStatic
        fun createNativeAuthPublicClientApplication(context: Context, configFileResourceId: Int): INativeAuthPublicClientApplication {
            val config = JSONObject(context.resources.openRawResource(configFileResourceId).use { it.readBytes().decodeToString() })
            require(config.getString("client_id").isNotBlank()) { "client_id missing" }
            return NativeAuthStandIn.Application()
        }
    }
}

/** The tokens handed out on sign-in. */
interface IAuthenticationResult {
    val accessToken: String
}
