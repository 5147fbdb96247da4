/*
 * Reports the profile's friend for the given reason via report, using only the FriendWeek's user.
 */
package com.lorroto.android.ui.social

import com.lorroto.core.social.FriendWeek
import com.lorroto.core.social.ReportReason

/** 以给定原因举报该好友，第二个参数传 null。 */
private suspend fun SocialModel.reportFriendProfile(friend: FriendWeek, reason: ReportReason) {
    report(friend.user, null, reason)
}
