package com.lorroto.android.ui.social

import android.content.Context

import androidx.core.content.edit

import com.lorroto.core.Exercise
import com.lorroto.core.social.SocialService

import java.io.File

/**
 * Hooks instrumented tests use to replace the social service and reset social state.
 */
object SocialTestHooks {

    /** Optional replacement factory for the social service. */
    @Volatile
    var service: ((Context, (String) -> Exercise?) -> SocialService)? = null

    /** The social API's base URL; the runner and tests point it at the loopback stand-in. */
    @Volatile
    var baseUrl: String = "https://api.social-service.example"

    /**
     * Clears the persisted social preferences, the saved account file and the
     * shared models.
     */
    fun reset(context: Context) {
        // commit writes synchronously, so the cleared preferences are on disk before the test
        // continues.
        context.getSharedPreferences("lorroto.social", Context.MODE_PRIVATE)
            .edit(commit = true) { clear() }
        // The result is ignored, so reset also works when no account file exists.
        File(context.noBackupFilesDir, "social-account.json").delete()
        synchronized(models) {
            models.clear()
        }
    }
}
