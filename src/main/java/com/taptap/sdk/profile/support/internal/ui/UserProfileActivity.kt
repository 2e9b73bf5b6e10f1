/*
 * Reads the two ids from its launch intent and adds a UserProfileFragment over the content view.
 */
package com.taptap.sdk.profile.support.internal.ui

import android.app.Activity
import android.os.Bundle

/**
 * Hosts the profile card over the game.
 */
class UserProfileActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the framework restores the earlier fragment, so adding another one here
        // would stack a second card.
        if (savedInstanceState != null) return
        val fragment = UserProfileFragment.newInstance(
            intent.getStringExtra(UserProfileFragment.KEY_OPEN_ID) ?: "",
            intent.getStringExtra(UserProfileFragment.KEY_UNION_ID) ?: "",
        )
        fragmentManager.beginTransaction().add(android.R.id.content, fragment, "user_card").commit()
    }
}
