/*
 * Profile row for view type 5 whose single button reflects the follow state and triggers follow,
 * unfollow or closing the card. onExposure reports a view event, and bind picks label, colors and
 * click action from the same state. Follow goes straight to the view model, while unfollow first
 * opens a confirmation dialog. Because this is a data class, an item built from a changed state is
 * not equal to the earlier one, so the adapter's exposure pass reports it again.
 */
package com.taptap.sdk.profile.support.internal.adapter.items

import android.view.ViewGroup
import android.widget.TextView
import com.taptap.sdk.components.support.dialog.CommonDialogFragment
import com.taptap.sdk.kit.internal.extensions.getColorRes
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.kit.internal.utils.getDp
import com.taptap.sdk.profile.internal.track.event.DefaultTrackEvent
import com.taptap.sdk.profile.support.R
import com.taptap.sdk.profile.support.internal.adapter.CustomViewHolder
import com.taptap.sdk.profile.support.internal.adapter.FollowButtonViewHolder
import com.taptap.sdk.profile.support.internal.ui.UnfollowDelegate
import com.taptap.sdk.profile.support.internal.ui.UserProfileFragment
import com.taptap.sdk.profile.support.internal.ui.UserProfileState
import com.taptap.sdk.profile.support.internal.viewmodel.SimpleUserProfileViewModel

data class FollowButtonItem(
    private val state: UserProfileState,
    private val viewModel: SimpleUserProfileViewModel,
    private val fragment: UserProfileFragment,
) : UserProfileItem {
    override fun getViewType(): Int {
        return 5
    }

    override fun onExposure() {
        // Only isFollowing decides the event: following reports not_follow_btn with has_follow_btn
        // 0, otherwise follow_btn with 1, without the deleted, deactivated or self checks that
        // bind applies first.
        if (state.isFollowing) {
            DefaultTrackEvent.Builder("view")
                .page("user_card")
                .putCtx("has_follow_btn", "0")
                .putCtx("card_sdk_user_id", state.sdkUserId)
                .objectType("not_follow_btn")
                .build()
                .submit()
        } else {
            DefaultTrackEvent.Builder("view")
                .page("user_card")
                .putCtx("has_follow_btn", "1")
                .putCtx("card_sdk_user_id", state.sdkUserId)
                .objectType("follow_btn")
                .build()
                .submit()
        }
    }

    override fun bind(holder: CustomViewHolder) {
        if (holder !is FollowButtonViewHolder) {
            return
        }
        val followBtn = holder.itemView.findViewById<TextView>(R.id.item_user_profile_follow_btn)
        // These flags take priority over any follow state, turning the button into a close action
        // that hides the fragment.
        if (state.isDeleted || state.isDeactivated || state.isSelf) {
            followBtn?.setBackgroundResource(R.drawable.bg_followed_button)
            followBtn?.setTextColor(getColorRes(com.taptap.sdk.common.R.color.tap_sdk_common_gray_07))
            followBtn?.text = "关闭"
            followBtn?.setDebounceClickListener {
                fragment.hide()
            }
        } else {
            // Mutual follow is tested before plain following; followedBy without isFollowing falls
            // through to the follow branch.
            if (state.isFollowing && state.followedBy) {
                followBtn?.setBackgroundResource(R.drawable.bg_followed_button)
                followBtn?.setTextColor(getColorRes(com.taptap.sdk.common.R.color.tap_sdk_common_gray_07))
                followBtn?.text = "互相关注"
                followBtn?.setDebounceClickListener {
                    unfollow()
                }
            } else if (state.isFollowing) {
                followBtn?.setBackgroundResource(R.drawable.bg_followed_button)
                followBtn?.setTextColor(getColorRes(com.taptap.sdk.common.R.color.tap_sdk_common_gray_07))
                followBtn?.text = "已关注"
                followBtn?.setDebounceClickListener {
                    unfollow()
                }
            } else {
                // Every branch sets background, text color, text and click listener, so a recycled
                // view never keeps the previous state's action.
                followBtn?.setTextColor(
                    getColorRes(com.taptap.sdk.common.R.color.tap_sdk_extension_buttonlabel_white)
                )
                followBtn?.setBackgroundResource(R.drawable.bg_unfollowed_button)
                followBtn?.text = "关注"
                followBtn?.setDebounceClickListener {
                    // The click event is sent before viewModel.follow, with the same context keys
                    // as the follow_btn view event.
                    DefaultTrackEvent.Builder("click")
                        .page("user_card")
                        .putCtx("has_follow_btn", "1")
                        .putCtx("card_sdk_user_id", state.sdkUserId)
                        .objectType("follow_btn")
                        .build()
                        .submit()
                    viewModel.follow(state.sdkUserId)
                }
            }
        }
    }

    private fun unfollow() {
        // viewModel.unfollow runs only through the callback handed to UnfollowDelegate, while the
        // click event below is submitted right after show(), independent of what the user picks in
        // the dialog.
        CommonDialogFragment.Builder(fragment.fragmentManager).setDelegate(
            UnfollowDelegate({
                viewModel.unfollow(state.sdkUserId)
            })
        ).putExtras("user_follow_dialog_user_id", state.sdkUserId)
            .putExtras("user_follow_dialog_page", "user_card")
            .setWidth(300.getDp().toInt())
            .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
            .build()
            .show()
        DefaultTrackEvent.Builder("click")
            .page("user_card")
            .putCtx("has_follow_btn", "0")
            .putCtx("card_sdk_user_id", state.sdkUserId)
            .objectType("not_follow_btn")
            .build()
            .submit()
    }
}
