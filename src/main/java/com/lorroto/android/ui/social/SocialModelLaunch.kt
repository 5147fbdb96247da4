package com.lorroto.android.ui.social

/**
 * Run a `suspend` block bound to a `SocialModel`.
 *
 * The block receives the model; errors are not caught here.
 */
suspend fun runWithModel(model: SocialModel, block: suspend (SocialModel) -> Unit) {
    // Runs in the caller's coroutine; no new scope or dispatcher is introduced.
    block(model)
}
