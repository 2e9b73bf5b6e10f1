/*
 * Starts the profile card activity from the SDK's context and passes the two ids as intent extras,
 * which UserProfileActivity reads back.
 */
package com.taptap.sdk.profile.support.internal

import android.content.Intent
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.profile.support.internal.ui.UserProfileActivity
import com.taptap.sdk.profile.support.internal.ui.UserProfileFragment

internal object TapProfileInternal {
    /** Opens the profile card; both ids empty means the current user. */
    fun showProfile(openId: String, unionId: String) {
        // FLAG_ACTIVITY_NEW_TASK is added because this context may not be an activity, and
        // starting an activity from a non-activity context without that flag throws.
        val context = TapTapKit.getContext()
        context.startActivity(
            Intent(context, UserProfileActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(UserProfileFragment.KEY_OPEN_ID, openId)
                .putExtra(UserProfileFragment.KEY_UNION_ID, unionId),
        )
    }
}
