/*
 * Serializable user profile made of user info, follow status, a spent-tips string and an
 * achievement summary. Every field has a default, so a payload missing any of these keys still
 * decodes.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class UserProfile(
    val user: SdkUserInfo = SdkUserInfo(),
    val friendship: FollowStatus = FollowStatus(),
    @SerialName("spent_tips") val spentTips: String = "",
    val achievement: AchievementSummary = AchievementSummary(),
)

@Serializable
internal data class AchievementSummary(
    @SerialName("completed_count") val completedCount: Int = 0,
    @SerialName("achievements_total") val achievementsTotal: Int = 0,
    @SerialName("has_platinum") val hasPlatinum: Boolean = false,
)
