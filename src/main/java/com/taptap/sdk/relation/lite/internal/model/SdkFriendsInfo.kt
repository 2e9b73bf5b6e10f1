/*
 * A serializable friend record that reads the sdk_user_id key into sdkUserId; any missing field
 * decodes as an empty string, and only alias can be changed afterwards.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SdkFriendsInfo(
    @SerialName("sdk_user_id")
    val sdkUserId: String = "",
    val name: String = "",
    var alias: String = "",
    val avatar: String = "",
)
