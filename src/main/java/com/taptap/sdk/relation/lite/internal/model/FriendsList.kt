package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One page of the invite list; nextPage is the URL of the next page, "" on the last one.
 */
@Serializable
internal data class FriendsList(
    val list: List<FriendsListItem> = emptyList(),
    @SerialName("next_page") val nextPage: String = "",
)
