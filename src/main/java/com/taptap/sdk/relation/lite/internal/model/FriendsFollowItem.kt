/*
 * The follow or unfollow answer: the user's id and whether that user is now followed.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class FriendsFollowItem(
    val following: Boolean = false,
    @SerialName("sdk_user_id") val sdkUserId: String = "",
)
