/*
 * Adapter for the user profile card that turns each item's view type number into an inflated
 * layout and a matching view holder, then leaves binding to the item. For types 1 to 5,
 * isLandscape() picks the layout variant when the holder is created, so the variant stays fixed
 * for that holder's lifetime. Type 6 has a single layout, and any other number throws.
 */
package com.taptap.sdk.profile.support.internal.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.taptap.sdk.kit.internal.extensions.isLandscape
import com.taptap.sdk.profile.support.R
import com.taptap.sdk.profile.support.internal.adapter.items.UserProfileItem

class UserProfileAdapter : CustomAdapter<UserProfileItem, CustomViewHolder>() {

    override fun getItemViewType(position: Int): Int {
        // The numbers returned by each item's getViewType must match the branches of
        // onCreateViewHolder; for example, AchievementItem returns 3 and gets an
        // AchievementViewHolder with the achievement layout.
        return dataList[position].getViewType()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CustomViewHolder {
        val itemLayout: View
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            1 -> {
                // Passing parent with attachToRoot false lets the inflated view take parent's
                // layout params while RecyclerView attaches it itself.
                itemLayout = inflater.inflate(
                    if (isLandscape()) {
                        R.layout.support_item_user_profile_header_landscape
                    } else {
                        R.layout.support_item_user_profile_header_portrait
                    }, parent, false
                )
                HeaderViewHolder(
                    itemLayout
                )
            }

            2 -> {
                itemLayout = inflater.inflate(
                    if (isLandscape()) {
                        R.layout.support_item_user_profile_game_duration_landscape
                    } else {
                        R.layout.support_item_user_profile_game_duration_portrait
                    }, parent, false
                )
                GameDurationViewHolder(itemLayout)
            }

            3 -> {
                itemLayout = inflater.inflate(
                    if (isLandscape()) {
                        R.layout.support_item_user_profile_achievement_landscape
                    } else {
                        R.layout.support_item_user_profile_achievement_portrait
                    }, parent, false
                )
                AchievementViewHolder(itemLayout)
            }

            4 -> {
                itemLayout = inflater.inflate(
                    if (isLandscape()) {
                        R.layout.support_item_user_profile_leaderboard_landscape
                    } else {
                        R.layout.support_item_user_profile_leaderboard_portrait
                    }, parent, false
                )
                LeaderboardViewHolder(itemLayout)
            }

            5 -> {
                itemLayout = inflater.inflate(
                    if (isLandscape()) {
                        R.layout.support_item_user_profile_follow_button_landscape
                    } else {
                        R.layout.support_item_user_profile_follow_button_portrait
                    }, parent, false
                )
                FollowButtonViewHolder(itemLayout)
            }

            6 -> {
                // Unlike the other types, the relation row uses the same layout in both
                // orientations.
                itemLayout = inflater.inflate(
                    R.layout.support_item_user_profile_relation,
                    parent,
                    false
                )
                RelationViewHolder(itemLayout)
            }

            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        // Each item decides how to fill the holder; the items shown here return without changes
        // when the holder is not the class they expect.
        dataList[position].bind(holder)
    }
}
