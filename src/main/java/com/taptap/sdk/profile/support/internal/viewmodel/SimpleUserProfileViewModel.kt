/*
 * Holds the profile card's current state and runs the relation calls that the card's rows trigger.
 * load fetches the user and turns it into a state. follow and unfollow share one callback that
 * copies the last state with the server's new following flag. Every new state is stored first and
 * then passed to listener through runOnMain, so the listener runs on the main thread while the
 * repository answers on a background one. A failure only shows a toast and leaves the state
 * unchanged.
 */
package com.taptap.sdk.profile.support.internal.viewmodel

import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.profile.support.internal.extensions.runOnMain
import com.taptap.sdk.profile.support.internal.ui.UserProfileState
import com.taptap.sdk.relation.lite.api.RelationLiteService
import com.taptap.sdk.relation.lite.internal.RelationLiteRepository
import com.taptap.sdk.relation.lite.internal.model.FriendsFollowItem
import com.taptap.sdk.relation.lite.internal.model.UserFollowRequest
import com.taptap.sdk.relation.lite.internal.model.UserProfile
import com.taptap.sdk.servicemanager.ServiceManager

/**
 * Loads the profile card's user through the relation code and hands each new state to listener
 * on the main thread.
 */
class SimpleUserProfileViewModel {
    /**
     * Read when the posted block runs rather than at publish time, so a listener set in between
     * still receives the state.
     */
    var listener: ((UserProfileState) -> Unit)? = null
    /**
     * Null until the first successful load, so a follow result that arrives before it is dropped.
     */
    private var state: UserProfileState? = null

    fun load(openId: String, unionId: String) {
        RelationLiteRepository.getUserProfile(openId, unionId, object : TapTapCallback<UserProfile> {
            // isSelf is true only when both ids are empty, which is how the card asks for the
            // current user.
            override fun onSuccess(result: UserProfile) = publish(result.toState(openId.isEmpty() && unionId.isEmpty()))

            override fun onFail(exception: TapTapException) = showToast(exception.message)
        })
    }

    /**
     * The state is not changed optimistically; isFollowing only moves when the server's answer
     * arrives through followCallback.
     */
    fun follow(sdkUserId: String) = RelationLiteRepository.followUser(UserFollowRequest(sdkUserId), followCallback)

    fun unfollow(sdkUserId: String) = RelationLiteRepository.unfollowUser(sdkUserId, followCallback)

    fun inviteGame(sdkUserId: String) =
        (ServiceManager.getService(RelationLiteService::class.java) as RelationLiteService).inviteGame(sdkUserId)

    /** No chat in this app: the card hides the entry while relation lite is present. */
    fun chatFriend(sdkUserId: String) {}

    private val followCallback = object : TapTapCallback<FriendsFollowItem> {
        override fun onSuccess(result: FriendsFollowItem) {
            // copy keeps every other field, so only isFollowing changes and the fragment rebuilds
            // the rows from it.
            state?.let { publish(it.copy(isFollowing = result.following)) }
        }

        override fun onFail(exception: TapTapException) = showToast(exception.message)
    }

    private fun publish(newState: UserProfileState) {
        // The field is written on the repository's background thread before the listener call is
        // posted.
        state = newState
        runOnMain { listener?.invoke(newState) }
    }

    /**
     * backgroundUrl and backgroundAveColor are always null and empty here. achievementText is
     * completed over total, for example 3 of 10 gives "3/10", and a total of 0 gives "", which
     * hides the achievement row.
     */
    private fun UserProfile.toState(isSelf: Boolean) = UserProfileState(
        sdkUserId = user.sdkUserId,
        nickname = user.name,
        avatarUrl = user.avatar,
        backgroundUrl = null,
        backgroundAveColor = "",
        isDeleted = user.isDeleted,
        isDeactivated = user.isDeactivated,
        isSelf = isSelf,
        isFollowing = friendship.following,
        followedBy = friendship.followedBy,
        gameTime = spentTips,
        hasPlatinum = achievement.hasPlatinum,
        achievementText = if (achievement.achievementsTotal > 0) {
            "${achievement.completedCount}/${achievement.achievementsTotal}"
        } else {
            ""
        },
    )
}
