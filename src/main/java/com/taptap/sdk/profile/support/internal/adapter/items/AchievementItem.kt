/*
 * Profile row for view type 3 that shows a fixed achievement label, the given achievement text and
 * an icon chosen by hasPlatinum.
 */
package com.taptap.sdk.profile.support.internal.adapter.items

import android.widget.ImageView
import android.widget.TextView
import com.taptap.sdk.kit.internal.extensions.getColorRes
import com.taptap.sdk.profile.support.R
import com.taptap.sdk.profile.support.internal.adapter.AchievementViewHolder
import com.taptap.sdk.profile.support.internal.adapter.CustomViewHolder
import com.taptap.sdk.profile.support.internal.ui.UserProfileFragment

data class AchievementItem(
    private val hasPlatinum: Boolean,
    private val achievementText: String,
    private val fragment: UserProfileFragment,
) : UserProfileItem {
    override fun getViewType(): Int {
        return 3
    }

    override fun onExposure() {
        super.onExposure()
    }

    override fun bind(holder: CustomViewHolder) {
        if (holder !is AchievementViewHolder) {
            return
        }
        // Lookups use safe calls, so a layout variant missing one of these ids leaves that view
        // unset instead of throwing.
        val labelText =
            holder.itemView.findViewById<TextView>(R.id.item_user_profile_achievement_label_text)
        val valueText =
            holder.itemView.findViewById<TextView>(R.id.item_user_profile_achievement_value_text)
        val icon = holder.itemView.findViewById<ImageView>(R.id.item_user_profile_achievement_icon)

        labelText?.text = "游戏成就"
        valueText?.text = achievementText
        // The regular icon comes from the profile module's resources and the platinum icon from
        // this support module's resources.
        icon?.setImageResource(
            if (!hasPlatinum) {
                com.taptap.sdk.profile.R.drawable.ic_achievement
            } else {
                R.drawable.ic_achievement_platinum
            }
        )
        // Colors are applied on every bind, so a recycled holder always ends up with these label
        // and value colors.
        labelText?.setTextColor(getColorRes(com.taptap.sdk.common.R.color.tap_sdk_common_gray_07))
        valueText?.setTextColor(getColorRes(com.taptap.sdk.common.R.color.tap_sdk_common_gray_08))
    }
}
