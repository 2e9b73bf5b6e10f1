/*
 * The sendSharingMessage answer: a list of items, each holding a message_id, empty when absent.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SendSharingMessageResult(val list: List<Item> = emptyList()) {
    @Serializable
    data class Item(@SerialName("message_id") val messageId: String = "")
}
