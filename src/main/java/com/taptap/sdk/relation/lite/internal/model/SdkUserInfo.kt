package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * avatar is null when the user has none (Picasso refuses an empty path).
 */
@Serializable
internal data class SdkUserInfo(
    @SerialName("sdk_user_id") val sdkUserId: String = "",
    val name: String = "",
    val avatar: String? = null,
    @SerialName("is_deleted") val isDeleted: Boolean = false,
    @SerialName("is_deactivated") val isDeactivated: Boolean = false,
)
