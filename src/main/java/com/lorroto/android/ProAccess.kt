package com.lorroto.android

import android.content.Context
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.lorroto.core.ProPass
import com.lorroto.core.ProPassCheck
import com.lorroto.core.ProPasses
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Whether the user may use Pro features; false unless a provider supplies a value.
internal val LocalPro: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** The same composition local as [LocalPro], under the name some screens read. */
@get:JvmName("localPro")
internal val localPro: ProvidableCompositionLocal<Boolean> get() = LocalPro

/**
 * The Pro entitlement: a signed tester pass kept on the device and checked with [ProPasses]
 * against the embedded issuer key, on load, on [activate] and on every [refresh].
 */
class ProAccess(context: Context) {

    private val prefs = context.getSharedPreferences("lorroto.pro", Context.MODE_PRIVATE)

    private val mutablePass = MutableStateFlow<ProPass?>(null)
    private val mutablePro = MutableStateFlow(false)

    /** The stored pass, kept after it expires; null when none is stored or it fails the check. */
    val pass: StateFlow<ProPass?> = mutablePass.asStateFlow()

    init {
        refresh()
    }

    fun isPro(): StateFlow<Boolean> = mutablePro.asStateFlow()

    fun now(): Instant = Instant.now()

    /** Checks [code]; only a valid, unexpired pass is stored and turns Pro on. */
    fun activate(code: String): ProPassCheck {
        val check = ProPasses.check(code, now())
        if (check is ProPassCheck.Valid) {
            prefs.edit().putString(KEY, check.pass.code).apply()
            publish(check)
        }
        return check
    }

    fun remove() {
        prefs.edit().remove(KEY).apply()
        publish(ProPassCheck.Invalid)
    }

    /** Re-checks the stored pass against the current time. */
    fun refresh() {
        val code = prefs.getString(KEY, null)
        publish(if (code == null) ProPassCheck.Invalid else ProPasses.check(code, now()))
    }

    /** The pass text while Pro is on, for clients that send it along; otherwise null. */
    fun activeCode(): String? = pass.value?.takeIf { mutablePro.value }?.code

    private fun publish(check: ProPassCheck) {
        mutablePass.value = when (check) {
            is ProPassCheck.Valid -> check.pass
            is ProPassCheck.Expired -> check.pass
            ProPassCheck.Invalid -> null
        }
        mutablePro.value = check is ProPassCheck.Valid
    }

    private companion object {
        const val KEY = "pass"
    }
}
