package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The content of a shared message, sent as JSON text in MessageShareRequest.extras.
 */
@Serializable
internal data class MessageSharingReq(
    @SerialName("message_params") val messageParams: MessageParams = MessageParams(),
)
