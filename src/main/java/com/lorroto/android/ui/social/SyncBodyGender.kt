/*
 * Saves the body gender on the io context, then stores the returned user as the account profile.
 */
package com.lorroto.android.ui.social

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun SocialModel.syncBodyGender(gender: String) {
    // Null means the service call threw, so state stays unchanged.
    val user = withContext(io) { syncBodyGenderUser(gender) } ?: return
    // With no account, account remains null.
    mutableState.update { it.copy(account = it.account?.copy(profile = user)) }
}
