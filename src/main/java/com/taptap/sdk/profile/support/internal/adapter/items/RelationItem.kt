/*
 * Binds the user card's relation action row, which has invite-to-game, chat and unfollow buttons,
 * each calling SimpleUserProfileViewModel and sending a matching click event on the user_card
 * page. onExposure sends view events for the same buttons. Both onExposure and bind check the
 * TapRelationLite module: when it is present, the chat button is hidden and its view event is not
 * sent. Unfollow first opens a confirmation dialog whose delegate holds the view-model call. Every
 * event carries has_follow_btn "0" and the card's sdkUserId.
 */
package com.taptap.sdk.profile.support.internal.adapter.items

import android.view.ViewGroup

import com.taptap.sdk.components.support.dialog.CommonDialogFragment
import com.taptap.sdk.initializer.api.check.TapSdkChecker
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.kit.internal.utils.getDp
import com.taptap.sdk.profile.internal.track.event.DefaultTrackEvent
import com.taptap.sdk.profile.support.R
import com.taptap.sdk.profile.support.internal.adapter.CustomViewHolder
import com.taptap.sdk.profile.support.internal.adapter.RelationViewHolder
import com.taptap.sdk.profile.support.internal.ui.UnfollowDelegate
import com.taptap.sdk.profile.support.internal.ui.UserProfileFragment
import com.taptap.sdk.profile.support.internal.ui.UserProfileState
import com.taptap.sdk.profile.support.internal.viewmodel.SimpleUserProfileViewModel

internal data class RelationItem(
    private val state: UserProfileState,
    private val viewModel: SimpleUserProfileViewModel,
    private val fragment: UserProfileFragment
) : UserProfileItem {

    override fun onExposure(){
        // message_btn is logged only when the module is absent, which matches bind hiding the chat
        // container when the module is present.
        if (!TapSdkChecker.checkModule("TapRelationLite")) {
            DefaultTrackEvent.Builder("view")
                .page("user_card")
                .putCtx("has_follow_btn", "0")
                .putCtx("card_sdk_user_id", state.sdkUserId)
                .objectType("message_btn")
                .build()
                .submit()
        }
        // The invite and unfollow view events are sent on every exposure, with no condition.
        DefaultTrackEvent.Builder("view")
            .page("user_card")
            .putCtx("has_follow_btn", "0")
            .putCtx("card_sdk_user_id", state.sdkUserId)
            .objectType("invite_game_online_btn")
            .build()
            .submit()
        DefaultTrackEvent.Builder("view")
            .page("user_card")
            .putCtx("has_follow_btn", "0")
            .putCtx("card_sdk_user_id", state.sdkUserId)
            .objectType("not_follow_btn")
            .build()
            .submit()
    }

    override fun bind(holder: CustomViewHolder) {
        // Other holder types are ignored.
        if (holder !is RelationViewHolder) return

        val inviteContainer = holder.itemView.findViewById<ViewGroup>(R.id.profile_invite_container)
        val chatContainer = holder.itemView.findViewById<ViewGroup>(R.id.profile_chat_container)
        val unfollowContainer =
            holder.itemView.findViewById<ViewGroup>(R.id.profile_unfollow_container)

        if (TapSdkChecker.checkModule("TapRelationLite")) {
            chatContainer.gone()
        }

        // The listener is debounced against rapid taps. The invite is requested and the card
        // hidden before the click event is sent.
        inviteContainer.setDebounceClickListener {
            viewModel.inviteGame(state.sdkUserId)
            fragment.hide()
            DefaultTrackEvent.Builder("click")
                .page("user_card")
                .putCtx("has_follow_btn", "0")
                .putCtx("card_sdk_user_id", state.sdkUserId)
                .objectType("invite_game_online_btn")
                .build()
                .submit()
        }
        // The event is submitted before chatFriend, the reverse of the invite button's order.
        chatContainer.setDebounceClickListener {
            DefaultTrackEvent.Builder("click")
                .page("user_card")
                .putCtx("has_follow_btn", "0")
                .putCtx("card_sdk_user_id", state.sdkUserId)
                .objectType("message_btn")
                .build()
                .submit()
            viewModel.chatFriend(state.sdkUserId)
        }
        // A tap only opens the confirmation dialog and sends no unfollow request directly.
        unfollowContainer.setDebounceClickListener {
            unfollow()
        }
    }

    override fun getViewType() = 6

    private fun unfollow() {
        // The dialog is shown on the fragment's fragmentManager.
        CommonDialogFragment.Builder(
            fragment.fragmentManager
        )
            .setDelegate(UnfollowDelegate({
                // viewModel.unfollow sits inside the lambda handed to UnfollowDelegate, so it is
                // not called at this point.
                viewModel.unfollow(state.sdkUserId)
            }))
            .putExtras("user_follow_dialog_user_id", state.sdkUserId)
            .putExtras("user_follow_dialog_page", "user_card")
            .setWidth(300.getDp().toInt()).setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
            .build().show()
        // This click event is sent right after show(), whatever the user then chooses in the
        // dialog.
        DefaultTrackEvent.Builder("click")
            .page("user_card")
            .putCtx("has_follow_btn", "0")
            .putCtx("card_sdk_user_id", state.sdkUserId)
            .objectType("not_follow_btn")
            .build()
            .submit()
    }

}
