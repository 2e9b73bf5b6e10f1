/*
 * Profile row for view type 2 that shows a fixed play-time label next to the gameTime string
 * exactly as passed in, without formatting.
 */
package com.taptap.sdk.profile.support.internal.adapter.items

import android.widget.TextView
import com.taptap.sdk.kit.internal.extensions.getColorRes
import com.taptap.sdk.profile.support.R
import com.taptap.sdk.profile.support.internal.adapter.CustomViewHolder
import com.taptap.sdk.profile.support.internal.adapter.GameDurationViewHolder
import com.taptap.sdk.profile.support.internal.ui.UserProfileFragment

data class GameDurationItem(
    private val gameTime: String,
    private val fragment: UserProfileFragment,
) : UserProfileItem {
    override fun getViewType(): Int {
        return 2
    }

    override fun onExposure() {
        super.onExposure()
    }

    override fun bind(holder: CustomViewHolder) {
        // A holder of any other class is left untouched, which keeps a type mismatch from writing
        // into foreign views.
        if (holder !is GameDurationViewHolder) {
            return
        }
        val labelText =
            holder.itemView.findViewById<TextView>(R.id.item_user_profile_game_duration_label)
        val valueText =
            holder.itemView.findViewById<TextView>(R.id.item_user_profile_game_duration_value)
        labelText?.text = "游戏时长"
        valueText?.text = gameTime
        // Colors are reset on each bind so recycled holders do not keep another row's text colors.
        labelText?.setTextColor(getColorRes(com.taptap.sdk.common.R.color.tap_sdk_common_gray_07))
        valueText?.setTextColor(getColorRes(com.taptap.sdk.common.R.color.tap_sdk_common_gray_08))
    }
}
