/*
 * Checks for a newer published Android release and exposes the result as a state flow. check()
 * gets release metadata from a test hook or over HTTP, reads the installed version code, and
 * publishes what availableAfter returns for those values. dismiss() saves the shown release's
 * versionCode in shared preferences, and later checks pass that value back in as the dismissed
 * version. Network, metadata and package lookup failures are logged, and the published value stays
 * as it was.
 */
package com.lorroto.android

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import com.lorroto.core.LorrotoJson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/** Checks the published Android release metadata for a newer version. */
class AppUpdates(private val context: Context) {

    /**
     * Holds only "dismissedVersion", which dismiss() writes and check() reads, with 0 when nothing
     * has been dismissed yet.
     */
    private val prefs = context.getSharedPreferences("lorroto.updates", Context.MODE_PRIVATE)
    private val mutableAvailable = MutableStateFlow<PublishedRelease?>(null)
    val available = mutableAvailable.asStateFlow()

    suspend fun check() {
        try {
            val fetch = AppUpdateTestHooks.fetch
            // Without a test hook, only the package named com.lorroto checks; any other package
            // name returns and leaves the current value untouched.
            if (fetch == null && context.packageName != "com.lorroto") return
            // A test hook that returns null sets available to null.
            val release = if (fetch != null) fetch() else fetchRelease()
            // getPackageInfo can throw NameNotFoundException, which the handler below logs.
            val installed = withContext(Dispatchers.IO) {
                PackageInfoCompat.getLongVersionCode(
                    context.packageManager.getPackageInfo(context.packageName, 0),
                )
            }
            // Metadata that fails to decode surfaces as IllegalArgumentException, since kotlinx
            // serialization errors extend it.
            mutableAvailable.value = release?.availableAfter(
                installed,
                prefs.getLong("dismissedVersion", 0L),
            )
        } catch (error: IOException) {
            Log.w("Lorroto", "Could not check for an Android update", error)
        } catch (error: IllegalArgumentException) {
            Log.w("Lorroto", "Invalid Android release metadata", error)
        } catch (error: PackageManager.NameNotFoundException) {
            Log.e("Lorroto", "Could not read the installed Android version", error)
        }
    }

    fun dismiss() {
        // Does nothing when no release is shown.
        val release = mutableAvailable.value ?: return
        prefs.edit().putLong("dismissedVersion", release.versionCode).apply()
        mutableAvailable.value = null
    }

    private suspend fun fetchRelease(): PublishedRelease = withContext(Dispatchers.IO) {
        val connection = URL(AppUpdateTestHooks.releaseUrl).openConnection() as HttpURLConnection
        try {
            connection.apply {
                connectTimeout = 5_000
                readTimeout = 5_000
                // A redirect is not followed, so a 3xx response reaches the non-200 check and
                // fails as an IOException.
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-cache")
            }
            // Any status other than 200 becomes an IOException, which check() logs.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("Android release metadata HTTP ${connection.responseCode}")
            }
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            LorrotoJson.json.decodeFromString(PublishedRelease.serializer(), body)
        } finally {
            // Runs on success, on an HTTP error and on a decode failure alike.
            connection.disconnect()
        }
    }

    companion object {
        const val DOWNLOAD_URL = "https://app.example/android"
    }
}
