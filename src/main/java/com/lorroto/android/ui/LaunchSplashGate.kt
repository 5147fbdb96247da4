package com.lorroto.android.ui

/**
 * Process-wide one-shot gate for the launch splash.
 *
 * [played] latches once per process, so state survives activity recreation while the process
 * stays alive; [disabled] lets the splash be skipped entirely.
 */
internal object LaunchSplashGate {
    /** True once the launch splash has played in this process. */
    @Volatile
    var played: Boolean = false

    /** When set, the splash is skipped. */
    @Volatile
    var disabled: Boolean = false
}
