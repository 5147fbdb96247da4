/*
 * A suspend action that, when run with a SocialModel, reports the stored snapshot's id with the
 * given user and reason. Because all three are captured at construction, it can run later.
 */
package com.lorroto.android.ui.social

import com.lorroto.core.social.ReportReason
import com.lorroto.core.social.SocialUser
import com.lorroto.core.social.WorkoutSnapshot

internal class SnapshotReportAction(private val user: SocialUser, private val snapshot: WorkoutSnapshot, private val reason: ReportReason) :
    suspend (SocialModel) -> Unit {
    override suspend operator fun invoke(model: SocialModel) {
        model.report(user, snapshot.id, reason)
    }
}
