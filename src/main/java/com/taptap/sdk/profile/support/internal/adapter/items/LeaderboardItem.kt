/*
 * Binds one leaderboard row by putting the leaderboard name and rank string into two text views,
 * then colouring both with fixed gray shades from the common resources. As with the other items,
 * bind does nothing unless it is given a LeaderboardViewHolder.
 */
package com.taptap.sdk.profile.support.internal.adapter.items

import android.widget.TextView

import com.taptap.sdk.kit.internal.extensions.getColorRes
import com.taptap.sdk.profile.support.internal.adapter.CustomViewHolder
import com.taptap.sdk.profile.support.internal.adapter.LeaderboardViewHolder
import com.taptap.sdk.profile.support.internal.ui.UserProfileFragment

internal data class LeaderboardItem(
    private val leaderboardName: String,
    private val rank: String,
    private val rankColor: Int,
    private val fragment: UserProfileFragment,
) : UserProfileItem {

    override fun bind(holder: CustomViewHolder) {
        // Other holder types return with no change to the view.
        if (holder !is LeaderboardViewHolder) return

        val rankNameView = holder.itemView
            .findViewById<TextView>(com.taptap.sdk.profile.support.R.id.item_user_profile_leaderboard_rank_name)
        val rankValueView = holder.itemView
            .findViewById<TextView>(com.taptap.sdk.profile.support.R.id.item_user_profile_leaderboard_rank_value)

        // With ?. a missing view id skips that text instead of failing.
        rankNameView?.text = leaderboardName
        rankValueView?.text = rank
        rankValueView?.setTextColor(rankColor)

        // 设置不同的文字颜色
        rankNameView?.setTextColor(getColorRes(com.taptap.sdk.common.R.color.tap_sdk_common_gray_07))
        rankValueView?.setTextColor(getColorRes(com.taptap.sdk.common.R.color.tap_sdk_common_gray_08))
    }

    /**
     * 4 sets this row apart from the header (1) and relation (6) items in this package.
     */
    override fun getViewType() = 4
}
