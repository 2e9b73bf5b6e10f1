/*
 * Pairs an ActivityLabel with the JSON key sdk_user_id; either field falls back to its default
 * when absent.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * label is a var, so it can be reassigned after decoding; sdkUserId is fixed.
 */
@Serializable
internal data class FriendActivityStatus(
    var label: ActivityLabel = ActivityLabel(),
    @SerialName("sdk_user_id") val sdkUserId: String = "",
)
