/*
 * Shows a landscape profile card for one user, picked by openId and unionId, by fetching the
 * profile from RelationLiteRepository and filling the avatar, name, play time, achievements and
 * follow controls. The follow relationship is cached in isFollowing and isFollowedBy. It is
 * refreshed from the fetched profile, from the follow and unfollow flows in RelationLiteDataStore,
 * and on every resume after the first. updateFollowingState maps those flags to either the single
 * follow button or the action row with invite and unfollow, and submits exposure events as it does
 * so. Each button and each send result also submits a tracking event under the same page and
 * context keys. onCreate must read the ids before onViewCreated starts the fetch.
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
import com.taptap.sdk.kit.internal.utils.dp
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
import com.taptap.sdk.relation.lite.internal.ui.widgets.CircleTransform
import com.taptap.sdk.relation.lite.internal.ui.widgets.dialog.UnfollowConfirmDialog
import com.taptap.sdk.relation.lite.internal.utils.ViewUtils
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import java.util.UUID

// 个人名片，横屏
class RelationLiteUserProfileLandscapeFragment : BaseMessengerFragment() {
    companion object {
        /**
         * Stores both ids in the arguments bundle under the same keys onCreate reads back, so they
         * survive fragment recreation; the empty-string defaults are passed unchanged to
         * getUserProfile.
         */
        fun newInstance(
            openId: String = "",
            unionId: String = ""
        ): RelationLiteUserProfileLandscapeFragment {
            return RelationLiteUserProfileLandscapeFragment().apply {
                arguments = Bundle().also {
                    it.putString("KEY_OPEN_ID", openId)
                    it.putString("KEY_UNION_ID", unionId)
                }
            }
        }
    }

    override val layoutRes: Int
        get() = R.layout.relation_lite_fragment_user_profile_landscape

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getString with a default yields "" for a missing key, and the elvis operator covers a
        // null arguments bundle, so both ids are never null.
        openId = arguments?.getString("KEY_OPEN_ID", "") ?: ""
        unionId = arguments?.getString("KEY_UNION_ID", "") ?: ""
    }

    /**
     * Sent as the page of every tracking event and handed to UnfollowConfirmDialog, so events from
     * the dialog are tied to this card.
     */
    override val trackPage: String = "user_card"

    private var openId = ""
    private var unionId = ""
    /**
     * Stays empty until handleUserProfile copies the profile's sdkUserId here; onResume passes it
     * to updateFollowingState for its exposure events.
     */
    private var userId = ""

    private var closeIcon: View? = null
    private var userAvatar: ImageView? = null
    private var userName: TextView? = null
    /**
     * Once a profile has been handled, every path shown leaves exactly one of these two visible:
     * the follow button alone, or the action row alone.
     */
    internal var followButton: TextView? = null
    internal var actionContainer: ViewGroup? = null
    private var infoSection: ViewGroup? = null
    private var gameDuration: TextView? = null
    private var achievementIcon: ImageView? = null
    private var achievementText: TextView? = null
    private var achievementContainer: ViewGroup? = null
    private var unfollowContainer: ViewGroup? = null
    private var inviteContainer: ViewGroup? = null
    private var userInfoDivider: View? = null

    /**
     * isFollowing is written by the profile, by both data store flows and by the follow callback;
     * isFollowedBy is written only from the profile, because the flow results supply just
     * following.
     */
    internal var isFollowing = false
    internal var isFollowedBy = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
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
        achievementContainer = view.findViewById(R.id.profile_user_info_achievement_container)
        unfollowContainer = view.findViewById(R.id.profile_unfollow_container)
        userInfoDivider = view.findViewById(R.id.profile_user_info_divider)
        inviteContainer = view.findViewById(R.id.profile_invite_container)

        // Widens the close icon's hit area by 10dp on each side without changing its drawn size.
        closeIcon?.apply {
            with(ViewUtils) { expandTouchArea(
                10.dp.toInt(),
                10.dp.toInt(),
                10.dp.toInt(),
                10.dp.toInt()
            ) }
        }

        closeIcon?.setDebounceClickListener {
            activity?.finish()
        }

        // The success result is moved to the main thread with runOnMain because handleUserProfile
        // touches views; on failure only a toast is shown and the card stays unfilled.
        RelationLiteRepository.getUserProfile(openId, unionId, object : TapTapCallback<UserProfile> {
            override fun onSuccess(result: UserProfile) {
                runOnMain {
                    handleUserProfile(result)
                }
            }

            override fun onFail(exception: TapTapException) {
                exception.message.showToast()
            }
        })

        // Both collectors run in lifecycleScope, so they stop when that scope ends.
        registerObservers()
    }

    override fun onResume() {
        super.onResume()
        // The first resume is skipped because the initial state comes from the profile fetch;
        // later resumes redraw from the cached flags and userId.
        if (!isFirstShown) {
            updateFollowingState(isFollowing, isFollowedBy, userId)
        }
    }

    private fun registerObservers() {
        lifecycleScope.launch {
            // collectLatest cancels a still-running block when a newer result arrives. The tips
            // flag is set to the inverse of following, and the cached isFollowedBy is reused
            // because the result doesn't carry it.
            RelationLiteDataStore.followResult.collectLatest {
                RelationLiteDataStore.showUserProfileTips.emit(!it.following)
                isFollowing = it.following
                updateFollowingState(it.following, isFollowedBy, it.sdkUserId)
            }
        }
        lifecycleScope.launch {
            // Handled the same way as a follow result, so a confirmed unfollow returns the card to
            // the not-following state, with the tips flag set to true.
            RelationLiteDataStore.unfollowResult.collectLatest {
                RelationLiteDataStore.showUserProfileTips.emit(!it.following)
                isFollowing = it.following
                updateFollowingState(it.following, isFollowedBy, it.sdkUserId)
            }
        }

    }

    internal fun handleUserProfile(user: UserProfile) {
        // Adds the card user and has_follow_btn to the shared tracking context; has_follow_btn is
        // "1" when the viewer is not following.
        trackCtxMap.putAll(
            mapOf(
                "card_sdk_user_id" to user.user.sdkUserId,
                "has_follow_btn" to hasFollowBtn(user.friendship.following)
            )
        )
        userId = user.user.sdkUserId

        // Loads the avatar URL with Picasso and crops it to a circle through CircleTransform.
        userAvatar?.apply {
            Picasso.with(activity)
                .load(user.user.avatar)
                .transform(CircleTransform())
                .into(this)
        }
        userName?.apply {
            text = user.user.name
        }
        // 用户已注销或停用
        if (user.user.isDeleted || user.user.isDeactivated) {
            followButton?.visible()
            actionContainer?.gone()
            followButton?.setBackgroundResource(R.drawable.bg_follow_button_followed)
            followButton?.text = "关闭"
            followButton?.setTextColor(resources.getColor(com.taptap.sdk.common.R.color.tap_sdk_common_gray_07))

            infoSection?.gone()

            followButton?.setOnClickListener {
                activity?.finish()
            }

            return
        }
        gameDuration?.apply {
            this.text = user.spentTips
        }
        // The ratio is shown only when the total is positive and the completed count is not
        // negative, for example completedCount 3 and achievementsTotal 10 give "3/10". A total of
        // 0 hides both the achievement block and its divider.
        if (user.achievement.completedCount >= 0 && user.achievement.achievementsTotal > 0) {
            if (user.achievement.hasPlatinum) {
                achievementIcon?.apply {
                    setImageResource(R.drawable.profile_achievement_icon_platinum)
                }
            } else {
                achievementIcon?.apply {
                    setImageResource(R.drawable.profile_achievement_icon)
                }
            }
            achievementText?.apply {
                text = "${user.achievement.completedCount}/${user.achievement.achievementsTotal}"
            }
        } else {
            userInfoDivider?.gone()
            achievementContainer?.gone()
        }

        actionContainer?.visible()

        // Each tap sends a game-invite sharing message to the card user. The click event is
        // submitted first, reading isFollowing at tap time rather than at setup time.
        inviteContainer?.setDebounceClickListener {
            userCardInviteClickEvent(user.user.sdkUserId, isFollowing)
            // A fresh random id per tap tags the request and both its success and failure events,
            // so tracking can pair a send with its outcome.
            val sendId = UUID.randomUUID().toString()
            val req = MessageSharingReq(
                messageParams = MessageParams(
                    objType = "game_invite"
                )
            )
            // If serialising the request throws, the error is logged and the literal fallback text
            // is sent as extras, so the send still goes out.
            val extras = try {
                TapJson.json.encodeToString(req)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            } ?: "json convert error"
            RelationLiteRepository.sendSharingMessage(
                MessageShareRequest(
                    toSdkUserId = user.user.sdkUserId,
                    objectType = "user",
                    extras = extras,
                    sendId = sendId
                ),
                object : TapTapCallback<SendSharingMessageResult> {
                    override fun onSuccess(result: SendSharingMessageResult) {
                        inviteMessageSendSuccessEvent(user.user.sdkUserId, sendId, isFollowing)
                        // On success the activity finishes, closing the card, and the success
                        // toast follows.
                        activity?.finish()
                        "邀请成功".showToast()

                    }

                    override fun onFail(exception: TapTapException) {
                        // Uses the exception's error text when available and "邀请失败" otherwise; the
                        // fail event records the raw message, or an empty string.
                        exception.getErrorMessage("邀请失败").showToast()
                        inviteMessageSendFailEvent(
                            user.user.sdkUserId,
                            sendId,
                            exception.message.orEmpty(),
                            isFollowing
                        )
                    }
                })

        }
        // Caches the relationship before the first draw so later redraws from resume and the flow
        // collectors have both flags.
        isFollowing = user.friendship.following
        isFollowedBy = user.friendship.followedBy
        updateFollowingState(user.friendship.following, user.friendship.followedBy, user.user.sdkUserId)

        // Emitted on dataStoreScope rather than lifecycleScope, so the emission isn't bound to
        // this fragment; tips are requested only when the viewer does not follow the user.
        dataStoreScope.launch {
            RelationLiteDataStore.showUserProfileTips.emit(!user.friendship.following)
        }

        // Uses a plain click listener, not the debounced one. When following, the button only
        // appears in the "已关注" state and a tap opens the unfollow confirmation; otherwise a tap
        // sends a follow request.
        followButton?.setOnClickListener {
            if (isFollowing) {
                userCardUnfollowBtnClickEvent(user.user.sdkUserId, isFollowing)
                // Shown through the activity's framework fragment manager with an empty tag.
                UnfollowConfirmDialog.newInstance(user.user.sdkUserId, trackPage)
                    .show(activity?.fragmentManager, "")

            } else {
                userCardFollowBtnClickEvent(user.user.sdkUserId, isFollowing)
                // The success callback only updates isFollowing. The button keeps its look until
                // updateFollowingState runs again from a flow result or a later resume.
                RelationLiteRepository.followUser(UserFollowRequest(user.user.sdkUserId), object : TapTapCallback<FriendsFollowItem>{
                    override fun onSuccess(result: FriendsFollowItem) {
                        isFollowing = result.following
                    }

                    override fun onFail(exception: TapTapException) {
                        exception.message.showToast()
                    }

                })
            }
        }

        // The unfollow entry in the action row opens the same confirmation dialog as the
        // followed-state button.
        unfollowContainer?.setDebounceClickListener {
            userCardUnfollowBtnClickEvent(user.user.sdkUserId, isFollowing)
            UnfollowConfirmDialog.newInstance(
                user.user.sdkUserId,
                trackPage
            ).show(activity?.fragmentManager, "")
        }
    }

    /**
     * Wrapped in runOnMain so that the collectors and onResume can call it. There are three
     * states. If following and followedBy are both true, the button is hidden and the action row
     * is shown. If following is false, the white "关注" follow button is shown whatever followedBy
     * is. If following is true and followedBy is false, for example, the gray "已关注" button is
     * shown. Each branch submits its own exposure events.
     */
    internal fun updateFollowingState(following: Boolean, followedBy: Boolean, sdkUserId:String) = runOnMain {
        if (following && followedBy) {
            // 已关注已粉
            followButton?.gone()
            actionContainer?.visible()
            userCardInviteExposeEvent(sdkUserId, following)
            userCardUnfollowBtnExposeEvent(sdkUserId, following)
        } else if(!following){
            userCardFollowBtnExposeEvent(sdkUserId, following)
            // 未关注
            followButton?.visible()
            actionContainer?.gone()
            followButton?.apply {
                setBackgroundResource(R.drawable.bg_follow_button_unfollowed)
                text = "关注"
                setTextColor(resources.getColor(com.taptap.sdk.common.R.color.tap_sdk_extension_buttonlabel_white))
            }
        }else{
            // 已关注未粉
            userCardUnfollowBtnExposeEvent(sdkUserId, following)
            followButton?.visible()
            actionContainer?.gone()
            followButton?.apply {
                setBackgroundResource(R.drawable.bg_follow_button_followed)
                text = "已关注"
                setTextColor(resources.getColor(com.taptap.sdk.common.R.color.tap_sdk_common_gray_07))
            }
        }
    }

    /**
     * Exposure event for the invite entry, submitted only when the action row is shown in the
     * mutual state.
     */
    internal fun userCardInviteExposeEvent(sdkUserId: String, following: Boolean) {
        UserCardInviteBtnExposeEvent.Builder()
            .action("view")
            .page(trackPage)
            .putCtx("has_follow_btn", hasFollowBtn(following))
            .putCtx("card_sdk_user_id", sdkUserId)
            .objectType("invite_game_online_btn")
            .build()
            .submit()
    }

    private fun userCardInviteClickEvent(sdkUserId: String, following: Boolean) {
        UserCardInviteBtnClickEvent.Builder()
            .action("click")
            .page(trackPage)
            .putCtx("has_follow_btn", hasFollowBtn(following))
            .putCtx("card_sdk_user_id", sdkUserId)
            .objectType("invite_game_online_btn")
            .build()
            .submit()
    }

    /**
     * Exposure event for the follow button, with object type follow_btn.
     */
    internal fun userCardFollowBtnExposeEvent(sdkUserId: String, following: Boolean) {
        UserCardFollowBtnExposeEvent.Builder()
            .action("view")
            .page(trackPage)
            .putCtx("has_follow_btn", hasFollowBtn(following))
            .putCtx("card_sdk_user_id", sdkUserId)
            .objectType("follow_btn")
            .build()
            .submit()
    }

    private fun userCardFollowBtnClickEvent(sdkUserId: String, following: Boolean) {
        UserCardFollowBtnClickEvent.Builder()
            .action("click")
            .page(trackPage)
            .putCtx("has_follow_btn", hasFollowBtn(following))
            .putCtx("card_sdk_user_id", sdkUserId)
            .objectType("follow_btn")
            .build()
            .submit()
    }

    /**
     * Reuses the follow exposure event class; the object type not_follow_btn is the only field
     * that separates it from a follow-button exposure.
     */
    internal fun userCardUnfollowBtnExposeEvent(sdkUserId: String, following: Boolean){
        UserCardFollowBtnExposeEvent.Builder()
            .action("view")
            .page(trackPage)
            .putCtx("has_follow_btn", hasFollowBtn(following))
            .putCtx("card_sdk_user_id", sdkUserId)
            .objectType("not_follow_btn")
            .build()
            .submit()
    }

    /**
     * Reuses the follow click event class, told apart by the not_follow_btn object type; it is
     * called from both the followed-state button and the action row entry.
     */
    private fun userCardUnfollowBtnClickEvent(sdkUserId: String, following: Boolean){
        UserCardFollowBtnClickEvent.Builder()
            .action("click")
            .page(trackPage)
            .putCtx("has_follow_btn", hasFollowBtn(following))
            .putCtx("card_sdk_user_id", sdkUserId)
            .objectType("not_follow_btn")
            .build()
            .submit()
    }

    /**
     * Unlike the other events, it adds the horizontal_screen style and the per-send id and message
     * type as extras.
     */
    internal fun inviteMessageSendSuccessEvent(sdkUserId: String, sendId: String, following: Boolean) {
        InviteMessageSendSuccessEvent.Builder()
            .action("messageSendSuccess")
            .page(trackPage)
            .objectType("invite_game_online_btn")
            .putCtx("ui_style_type", "horizontal_screen")
            .putCtx("has_follow_btn", hasFollowBtn(following))
            .putCtx("card_sdk_user_id", sdkUserId)
            .putExtras("message_type", "message_invite_game_online")
            .putExtras("send_message_id", sendId)
            .build()
            .submit()
    }

    /**
     * Records the failure reason as an arg alongside the same send id the request carried.
     */
    internal fun inviteMessageSendFailEvent(sdkUserId: String, sendId: String, errorMsg: String, following: Boolean) {
        InviteMessageSendFailEvent.Builder()
            .action("messageSendFail")
            .page(trackPage)
            .objectType("invite_game_online_btn")
            .putArgs("failed_reason", errorMsg)
            .putCtx("has_follow_btn", hasFollowBtn(following))
            .putCtx("card_sdk_user_id", sdkUserId)
            .putExtras("message_type", "message_invite_game_online")
            .putExtras("send_message_id", sendId)
            .build()
            .submit()
    }

    /**
     * Returns "1" when the follow button is shown, which is when not following, and "0" otherwise;
     * for example, following=true gives "0".
     */
    private fun hasFollowBtn(following: Boolean) = if(!following) "1" else "0"

}
