package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 关注关系。
 *
 * 用户之间关注与被关注的状态。
 */
@Serializable
data class FollowStatus(
    /**
     * 是否被拉黑。
     */
    @SerialName("blocked_by") val blockedBy: Boolean = false,

    /**
     * 是否在屏蔽列表。
     */
    val blocking: Boolean = false,

    /**
     * 是否被关注。
     */
    @SerialName("followed_by") val followedBy: Boolean = false,

    /**
     * 是否正在关注。
     */
    val following: Boolean = false
)
