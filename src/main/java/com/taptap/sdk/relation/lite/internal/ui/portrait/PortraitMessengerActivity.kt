/*
 * Hosts the invite-list fragment in portrait and passes on the team id from its intent, or an
 * empty one when the intent has none.
 */
package com.taptap.sdk.relation.lite.internal.ui.portrait

import android.os.Bundle
import com.taptap.sdk.relation.lite.internal.RelationDialogActivity
import com.taptap.sdk.relation.lite.internal.base.BaseMessengerActivity
import com.taptap.sdk.relation.lite.internal.ui.landscape.invitelist.LandscapeInviteListFragment

/**
 * The portrait host of the invite list.
 */
internal class PortraitMessengerActivity : BaseMessengerActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On re-creation the fragment manager restores the existing fragment, so adding another
        // one here would stack a duplicate.
        if (savedInstanceState != null) return
        val teamId = intent.getStringExtra(RelationDialogActivity.KEY_TEAM_ID) ?: ""
        fragmentManager.beginTransaction()
            .add(android.R.id.content, LandscapeInviteListFragment.newInstance(teamId), "invite_list")
            .commit()
    }
}
