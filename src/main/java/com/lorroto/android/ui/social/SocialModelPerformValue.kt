package com.lorroto.android.ui.social

import com.lorroto.core.social.SocialService

/**
 * Perform a suspending call against the service and return its value.
 *
 * Exceptions are not intercepted; the caller handles them.
 */
suspend fun <T> SocialModel.performWork(work: (suspend SocialService.() -> T)): T {
    // The lambda runs with the model's service as receiver, in the caller's coroutine.
    return work(service)
}
