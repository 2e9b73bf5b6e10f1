/*
 * Holds one serializable page of rooms, its offset and a has-more flag.
 */
package com.taptap.sdk.battle.model

import kotlinx.serialization.Serializable

@Serializable
data class RoomListData(
    val rooms: List<RoomBasicInfo> = listOf(),
    val offset: Int = 0,
    val hasMore: Boolean = false
)
