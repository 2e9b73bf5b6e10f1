/*
 * Body of sendSharingMessage: the receiving user, the shared object's type and id, the extras text
 * and a send id that the caller supplies.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class MessageShareRequest(
    @SerialName("to_sdk_user_id") val toSdkUserId: String,
    @SerialName("object_type") val objectType: String,
    @SerialName("object_id") val objectId: String = "",
    val extras: String = "",
    @SerialName("send_id") val sendId: String,
)
