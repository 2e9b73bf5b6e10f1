/*
 * Shows a user's profile card in portrait layout and lets the viewer follow, unfollow or send a
 * game invite to that user. The profile is fetched once the view exists, and handleUserProfile
 * fills the views and wires the buttons. The isFollowing and isFollowedBy fields are shared
 * between the click handlers, the flow observers and onResume. updateFollowingState is the one
 * place that switches between the follow button and the invite/unfollow action row. Every button
 * shown or clicked also submits a tracking event that carries the card user's id and the
 * has_follow_btn flag.
 */
package com.taptap.sdk.relation.lite.internal.ui.user

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.kit.internal.extensions.visible
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.relation.lite.R
import com.taptap.sdk.relation.lite.internal.RelationLiteRepository
import com.taptap.sdk.relation.lite.internal.base.BaseMessengerFragment
import com.taptap.sdk.relation.lite.internal.datastore.RelationLiteDataStore
import com.taptap.sdk.relation.lite.internal.datastore.dataStoreScope
import com.taptap.sdk.relation.lite.internal.extensions.getErrorMessage
import com.taptap.sdk.relation.lite.internal.extensions.runOnMain
import com.taptap.sdk.relation.lite.internal.model.FriendsFollowItem
import com.taptap.sdk.relation.lite.internal.model.MessageParams
import com.taptap.sdk.relation.lite.internal.model.MessageShareRequest
import com.taptap.sdk.relation.lite.internal.model.MessageSharingReq
import com.taptap.sdk.relation.lite.internal.model.SendSharingMessageResult
import com.taptap.sdk.relation.lite.internal.model.UserFollowRequest
import com.taptap.sdk.relation.lite.internal.model.UserProfile
import com.taptap.sdk.relation.lite.internal.track.InviteMessageSendFailEvent
import com.taptap.sdk.relation.lite.internal.track.InviteMessageSendSuccessEvent
import com.taptap.sdk.relation.lite.internal.track.UserCardFollowBtnClickEvent
import com.taptap.sdk.relation.lite.internal.track.UserCardFollowBtnExposeEvent
import com.taptap.sdk.relation.lite.internal.track.UserCardInviteBtnClickEvent
import com.taptap.sdk.relation.lite.internal.track.UserCardInviteBtnExposeEvent
import com.taptap.sdk.relation.lite.internal.track.UserCardUnfollowBtnClickEvent
import com.taptap.sdk.relation.lite.internal.track.UserCardUnfollowBtnExposeEvent
import com.taptap.sdk.relation.lite.internal.ui.widgets.CircleTransform
import com.taptap.sdk.relation.lite.internal.ui.widgets.dialog.UnfollowConfirmDialog
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.serialization.encodeToString
import com.taptap.sdk.common.R as CommonR

/**
 * Needs the open id and union id from newInstance arguments; a card opened without them sends
 * empty strings to the profile request.
 */
internal class RelationLiteUserProfilePortraitFragment : BaseMessengerFragment() {
    private var closeIcon: View? = null
    private var userAvatar: ImageView? = null
    private var userName: TextView? = null
    var followButton: TextView? = null
    var actionContainer: ViewGroup? = null

    private var infoSection: ViewGroup? = null
    private var gameDuration: TextView? = null
    private var achievementIcon: ImageView? = null
    private var achievementText: TextView? = null
    private var achievementContainer: ViewGroup? = null
    private var unfollowContainer: ViewGroup? = null

    private var userInfoDivider: View? = null
    private var inviteContainer: ViewGroup? = null

    /**
     * Read from arguments in onCreate; both default to empty when absent.
     */
    private var openId: String = ""
    private var unionId: String = ""
    /**
     * Set only once the profile arrives, and stays empty until then; onResume passes it to
     * updateFollowingState.
     */
    private var userId: String = ""

    /**
     * Mirrors the last known relation. The profile result, both data store flows and the follow
     * callback write it, and click handlers read it when choosing between follow and unfollow.
     */
    var isFollowing: Boolean = false
    var isFollowedBy: Boolean = false

    /**
     * Used as the page value of every tracking event and passed to the unfollow dialog, so events
     * from the dialog carry the same page.
     */
    override val trackPage = "user_card"

    override val layoutRes: Int
        get() = R.layout.relation_lite_fragment_user_profile_portrait

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The null-safe fallback keeps the ids non-null even when the fragment was created without
        // an arguments bundle.
        openId = arguments?.getString("KEY_OPEN_ID", "") ?: ""
        unionId = arguments?.getString("KEY_UNION_ID", "") ?: ""
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        closeIcon = view.findViewById(R.id.profile_close)
        userAvatar = view.findViewById(R.id.profile_user_avatar)
        userName = view.findViewById(R.id.profile_user_name)
        followButton = view.findViewById(R.id.profile_follow_button)
        actionContainer = view.findViewById(R.id.profile_user_action_container)
        infoSection = view.findViewById(R.id.info_section)
        gameDuration = view.findViewById(R.id.profile_user_info_game_duration)
        achievementIcon = view.findViewById(R.id.profile_user_info_achievement_icon)
        achievementText = view.findViewById(R.id.profile_user_info_achievement_text)
        achievementContainer =
            view.findViewById(R.id.profile_user_info_achievement_container)
        unfollowContainer = view.findViewById(R.id.profile_unfollow_container)
        userInfoDivider = view.findViewById(R.id.profile_user_info_divider)
        inviteContainer = view.findViewById(R.id.profile_invite_container)
        // Closing the card finishes the whole host activity rather than only popping this
        // fragment.
        closeIcon?.setDebounceClickListener {
            activity?.finish()
        }

        // Success is moved to the main thread before touching views. The failure path calls
        // showToast directly, relying on that helper to cope with the calling thread.
        RelationLiteRepository.getUserProfile(
            openId,
            unionId,
            object : TapTapCallback<UserProfile> {
                override fun onSuccess(result: UserProfile) {
                    runOnMain {
                        handleUserProfile(result)
                    }
                }

                override fun onFail(exception: TapTapException) {
                    showToast(exception.message)
                }
            },
        )
        // Observers start right after the request, so a follow or unfollow result emitted before
        // the profile returns can update the buttons while userId is still empty.
        registerObservers()
    }

    /**
     * Both collectors run in lifecycleScope, so they stop with the fragment. collectLatest drops
     * an unfinished handler when a newer item arrives.
     */
    private fun registerObservers() {
        lifecycleScope.launch {
            // A follow result updates isFollowing and the tips flag but keeps the cached
            // isFollowedBy. For example, following=true with isFollowedBy=true switches the card
            // to the mutual layout.
            RelationLiteDataStore.followResult.collectLatest { item ->
                RelationLiteDataStore.showUserProfileTips.emit(!item.following)
                isFollowing = item.following
                updateFollowingState(item.following, isFollowedBy, item.sdkUserId)
            }
        }
        lifecycleScope.launch {
            // Handled the same way as follow results, so an unfollow confirmed elsewhere, such as
            // in the dialog, refreshes this card.
            RelationLiteDataStore.unfollowResult.collectLatest { item ->
                RelationLiteDataStore.showUserProfileTips.emit(!item.following)
                isFollowing = item.following
                updateFollowingState(item.following, isFollowedBy, item.sdkUserId)
            }
        }
    }

    /**
     * Runs on the main thread from the profile callback. Deleted or deactivated users get a
     * close-only card; others get stats, invite and follow wiring.
     */
    fun handleUserProfile(user: UserProfile) {
        // Stored in the shared tracking context so later events from this page include the card
        // user. has_follow_btn is "1" when not yet following.
        trackCtxMap.putAll(
            mapOf(
                "card_sdk_user_id" to user.user.sdkUserId,
                "has_follow_btn" to hasFollowBtn(user.friendship.following),
            ),
        )
        userId = user.user.sdkUserId
        userAvatar?.let {
            Picasso.with(activity)
                .load(user.user.avatar)
                .transform(CircleTransform())
                .into(it)
        }
        userName?.text = user.user.name
        // For a removed account the follow button is reused as a close button with a gray label,
        // and both the actions and info sections are hidden. No relation state is loaded for such
        // a user.
        if (user.user.isDeleted || user.user.isDeactivated) {
            followButton?.visible()
            actionContainer?.gone()
            followButton?.setBackgroundResource(R.drawable.bg_follow_button_followed)
            followButton?.text = "关闭"
            followButton?.setTextColor(resources.getColor(CommonR.color.tap_sdk_common_gray_07))
            infoSection?.gone()
            followButton?.setOnClickListener { activity?.finish() }
        } else {
            gameDuration?.text = user.spentTips
            // Achievements show only when there is a positive total. For example, completedCount 3
            // and achievementsTotal 10 shows "3/10", while a total of 0 hides the container and
            // its divider.
            if (user.achievement.completedCount >= 0 && user.achievement.achievementsTotal > 0) {
                if (user.achievement.hasPlatinum) {
                    achievementIcon?.setImageResource(R.drawable.profile_achievement_icon_platinum)
                } else {
                    achievementIcon?.setImageResource(R.drawable.profile_achievement_icon)
                }
                achievementText?.text =
                    "${user.achievement.completedCount}/${user.achievement.achievementsTotal}"
            } else {
                userInfoDivider?.gone()
                achievementContainer?.gone()
            }
            actionContainer?.visible()

            // Each invite tap builds a new request with a fresh id. The tap is tracked with the
            // current isFollowing before the request is sent.
            inviteContainer?.setDebounceClickListener {
                userCardInviteClickEvent(user.user.sdkUserId, isFollowing)
                // The same id goes into the request and into the success or fail event, which ties
                // the tracked outcome to this send.
                val sendId = UUID.randomUUID().toString()
                val req = MessageSharingReq(messageParams = MessageParams("game_invite"))
                // Serialize the invite payload; fall back to a marker text when encoding fails
                val content = try {
                    TapJson.json.encodeToString(req)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                } ?: "json convert error"
                // The serialized payload travels in extras. When encoding fails, the fallback
                // marker text is sent instead of aborting the invite.
                RelationLiteRepository.sendSharingMessage(
                    MessageShareRequest(user.user.sdkUserId, "user", extras = content, sendId = sendId),
                    object : TapTapCallback<SendSharingMessageResult> {
                        // Success tracks the send, closes the host activity, then shows a toast.
                        override fun onSuccess(result: SendSharingMessageResult) {
                            inviteMessageSendSuccessEvent(user.user.sdkUserId, sendId, isFollowing)
                            activity?.finish()
                            showToast("邀请成功")
                        }

                        override fun onFail(exception: TapTapException) {
                            // Uses the exception's error message or the given fallback text. The
                            // fail event records exception.message, or an empty string when that
                            // is null.
                            showToast(exception.getErrorMessage("邀请失败"))
                            inviteMessageSendFailEvent(user.user.sdkUserId, sendId, exception.message ?: "", isFollowing)
                        }
                    },
                )
            }

            // Seeds the shared state from the profile before the first layout switch, so the click
            // handlers below see the right relation.
            isFollowing = user.friendship.following
            isFollowedBy = user.friendship.followedBy
            updateFollowingState(user.friendship.following, user.friendship.followedBy, user.user.sdkUserId)
            // Launched in the data store's scope rather than lifecycleScope. It emits true when
            // the viewer does not follow this user.
            dataStoreScope.launch {
                RelationLiteDataStore.showUserProfileTips.emit(!user.friendship.following)
            }
            // A plain click listener, so it is not debounced. When already following, it asks for
            // confirmation through the dialog instead of unfollowing directly.
            followButton?.setOnClickListener {
                if (isFollowing) {
                    userCardUnfollowBtnClickEvent(user.user.sdkUserId, isFollowing)
                    val dialog = UnfollowConfirmDialog.newInstance(
                        user.user.sdkUserId,
                        trackPage,
                    )
                    // Shown through the activity's platform fragment manager with an empty tag.
                    dialog.show(activity?.fragmentManager, "")
                } else {
                    userCardFollowBtnClickEvent(user.user.sdkUserId, isFollowing)
                    // On success only isFollowing is updated; this callback does not call
                    // updateFollowingState itself. Failures show the exception message.
                    RelationLiteRepository.followUser(
                        UserFollowRequest(user.user.sdkUserId),
                        object : TapTapCallback<FriendsFollowItem> {
                            override fun onSuccess(result: FriendsFollowItem) {
                                isFollowing = result.following
                            }

                            override fun onFail(exception: TapTapException) {
                                showToast(exception.message)
                            }
                        },
                    )
                }
            }
            // The action-row unfollow path shows the same confirmation dialog as the follow button
            // does while following.
            unfollowContainer?.setDebounceClickListener {
                userCardUnfollowBtnClickEvent(user.user.sdkUserId, isFollowing)
                val dialog = UnfollowConfirmDialog.newInstance(
                    user.user.sdkUserId,
                    trackPage,
                )
                dialog.show(activity?.fragmentManager, "")
            }
        }
    }

    /**
     * isFirstShown comes from the base class. On later resumes the button layout is redrawn from
     * the cached state, which re-submits the matching expose events.
     */
    override fun onResume() {
        super.onResume()
        if (!isFirstShown) {
            updateFollowingState(isFollowing, isFollowedBy, userId)
        }
    }

    /**
     * Picks one of three layouts and submits the expose events for the controls it reveals. Mutual
     * following hides the follow button and shows the invite/unfollow row. Not following shows a
     * white follow label. Following without being followed back shows a gray followed label. The
     * returned Job comes from runOnMain.
     */
    fun updateFollowingState(
        following: Boolean,
        followedBy: Boolean,
        sdkUserId: String,
    ): Job = runOnMain {
        // Mutual: both invite and unfollow become visible, so both expose events fire.
        if (following && followedBy) {
            followButton?.gone()
            actionContainer?.visible()
            userCardInviteExposeEvent(sdkUserId, following)
            userCardUnfollowBtnExposeEvent(sdkUserId, following)
        } else if (!following) {
            userCardFollowBtnExposeEvent(sdkUserId, following)
            followButton?.visible()
            actionContainer?.gone()
            followButton?.setBackgroundResource(R.drawable.bg_follow_button_unfollowed)
            followButton?.text = "关注"
            followButton?.setTextColor(
                resources.getColor(CommonR.color.tap_sdk_extension_buttonlabel_white),
            )
        } else {
            // One-way following: the button itself acts as the unfollow control, so the unfollow
            // expose event is sent.
            userCardUnfollowBtnExposeEvent(sdkUserId, following)
            followButton?.visible()
            actionContainer?.gone()
            followButton?.setBackgroundResource(R.drawable.bg_follow_button_followed)
            followButton?.text = "已关注"
            followButton?.setTextColor(resources.getColor(CommonR.color.tap_sdk_common_gray_07))
        }
    }

    companion object {
        /**
         * Both ids default to empty; onCreate reads them back under the same keys.
         */
        fun newInstance(openId: String = "", unionId: String = ""): RelationLiteUserProfilePortraitFragment {
            return RelationLiteUserProfilePortraitFragment().apply {
                arguments =
                    Bundle().apply {
                        putString("KEY_OPEN_ID", openId)
                        putString("KEY_UNION_ID", unionId)
                    }
            }
        }
    }

    /**
     * View event for the invite button, sent when the mutual layout is applied.
     */
    fun userCardInviteExposeEvent(
        sdkUserId: String,
        following: Boolean,
    ) {
        UserCardInviteBtnExposeEvent.Builder()
            .action("view")
            .page(trackPage)
            .putCtx("has_follow_btn", hasFollowBtn(following))
            .putCtx("card_sdk_user_id", sdkUserId)
            .objectType("invite_game_online_btn")
            .build().submit()
    }

    /**
     * Click event for the invite button, sent before the message is built.
     */
    private fun userCardInviteClickEvent(
        sdkUserId: String,
        following: Boolean,
    ) {
        UserCardInviteBtnClickEvent.Builder()
            .action("click")
            .page(trackPage)
            .putCtx("has_follow_btn", hasFollowBtn(following))
            .putCtx("card_sdk_user_id", sdkUserId)
            .objectType("invite_game_online_btn")
            .build().submit()
    }

    /**
     * View event for unfollow, sent in both the mutual and the one-way following layouts.
     */
    fun userCardUnfollowBtnExposeEvent(
        sdkUserId: String,
        following: Boolean,
    ) {
        UserCardUnfollowBtnExposeEvent.Builder()
            .action("view")
            .page(trackPage)
            .putCtx("has_follow_btn", hasFollowBtn(following))
            .putCtx("card_sdk_user_id", sdkUserId)
            .objectType("not_follow_btn")
            .build().submit()
    }

    /**
     * Click event shared by the followed-state button and the action-row unfollow control.
     */
    private fun userCardUnfollowBtnClickEvent(
        sdkUserId: String,
        following: Boolean,
    ) {
        UserCardUnfollowBtnClickEvent.Builder()
            .action("click")
            .page(trackPage)
            .putCtx("has_follow_btn", hasFollowBtn(following))
            .putCtx("card_sdk_user_id", sdkUserId)
            .objectType("not_follow_btn")
            .build().submit()
    }

    /**
     * View event for the follow button, sent only in the not-following layout.
     */
    fun userCardFollowBtnExposeEvent(
        sdkUserId: String,
        following: Boolean,
    ) {
        UserCardFollowBtnExposeEvent.Builder()
            .action("view")
            .page(trackPage)
            .putCtx("has_follow_btn", hasFollowBtn(following))
            .putCtx("card_sdk_user_id", sdkUserId)
            .objectType("follow_btn")
            .build().submit()
    }

    /**
     * Click event sent just before the follow request.
     */
    private fun userCardFollowBtnClickEvent(
        sdkUserId: String,
        following: Boolean,
    ) {
        UserCardFollowBtnClickEvent.Builder()
            .action("click")
            .page(trackPage)
            .putCtx("has_follow_btn", hasFollowBtn(following))
            .putCtx("card_sdk_user_id", sdkUserId)
            .objectType("follow_btn")
            .build().submit()
    }

    /**
     * Unlike the fail event, this one adds the ui_style_type context. Both carry the send id in
     * extras.
     */
    fun inviteMessageSendSuccessEvent(
        sdkUserId: String,
        sendId: String,
        following: Boolean,
    ) {
        InviteMessageSendSuccessEvent.Builder()
            .action("messageSendSuccess")
            .page(trackPage)
            .objectType("invite_game_online_btn")
            .putCtx("ui_style_type", "vertical_screen")
            .putCtx("has_follow_btn", hasFollowBtn(following))
            .putCtx("card_sdk_user_id", sdkUserId)
            .putExtras("message_type", "message_invite_game_online")
            .putExtras("send_message_id", sendId)
            .build().submit()
    }

    /**
     * Carries the error text as the failed_reason argument, which the success event has no
     * counterpart for.
     */
    fun inviteMessageSendFailEvent(
        sdkUserId: String,
        sendId: String,
        errorMsg: String,
        following: Boolean,
    ) {
        InviteMessageSendFailEvent.Builder()
            .action("messageSendFail")
            .page(trackPage)
            .objectType("invite_game_online_btn")
            .putArgs("failed_reason", errorMsg)
            .putCtx("has_follow_btn", hasFollowBtn(following))
            .putCtx("card_sdk_user_id", sdkUserId)
            .putExtras("message_type", "message_invite_game_online")
            .putExtras("send_message_id", sendId)
            .build().submit()
    }

    /**
     * Turns the relation into the tracking flag: following=false gives "1" and following=true
     * gives "0".
     */
    private fun hasFollowBtn(following: Boolean): String {
        return if (!following) "1" else "0"
    }
}
