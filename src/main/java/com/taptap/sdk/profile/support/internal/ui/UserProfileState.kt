package com.taptap.sdk.profile.support.internal.ui

/**
 * What the profile card shows. URLs are null when absent; achievementText is "" without
 * achievements.
 */
data class UserProfileState(
    val sdkUserId: String,
    val nickname: String,
    val avatarUrl: String?,
    val backgroundUrl: String?,
    val backgroundAveColor: String,
    val isDeleted: Boolean,
    val isDeactivated: Boolean,
    val isSelf: Boolean,
    val isFollowing: Boolean,
    val followedBy: Boolean,
    val gameTime: String,
    val hasPlatinum: Boolean,
    val achievementText: String,
)
