/*
 * Models one friend entry for JSON decoding through kotlinx.serialization, with user, activity,
 * creation time, inbox info and two flags.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys decode to empty objects, zero or false; hasDraft
 * and isSelected have no SerialName, so their keys match their property names.
 */
@Serializable
internal data class FriendsListItem(
    @SerialName("user") val user: SdkFriendsInfo = SdkFriendsInfo(),
    @SerialName("activity_status") var activityStatus: FriendActivityStatus = FriendActivityStatus(),
    @SerialName("created_time") val createdTime: Long = 0L,
    @SerialName("message_inbox_info") val messageInboxInfo: MessageInboxInfo = MessageInboxInfo(),
    var hasDraft: Boolean = false,
    var isSelected: Boolean = false,
)
