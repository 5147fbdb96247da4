/*
 * Fetches a user's workout snapshots by passing that user's id to the social service.
 */
package com.lorroto.android.ui.social

import com.lorroto.core.social.SocialService
import com.lorroto.core.social.SocialUser
import com.lorroto.core.social.WorkoutSnapshot

/**
 * Service exceptions propagate uncaught to the caller.
 */
internal suspend fun workoutsOf(
    service: SocialService,
    of: SocialUser,
): List<WorkoutSnapshot> = service.workouts(of.id)
