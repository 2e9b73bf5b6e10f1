/*
 * Serializable request carrying four string fields under snake_case JSON keys.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding JSON that lacks any of the four keys throws a
 * SerializationException rather than filling in blanks.
 */
@Serializable
internal data class MessageSendRequest(
    @SerialName("thread_id")
    val threadId: String,
    @SerialName("thread_type")
    val threadType: String,
    @SerialName("contents")
    val contents: String,
    @SerialName("send_id")
    val sendId: String,
)
