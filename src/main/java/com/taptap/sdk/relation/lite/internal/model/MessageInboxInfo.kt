package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class MessageInboxInfo(@SerialName("unread_count") val unreadCount: Int = 0)
