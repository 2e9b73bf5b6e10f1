package com.taptap.sdk.battle.model

import kotlinx.serialization.Serializable

/**
 * 房间信息; status is one of BattleConstants.RoomStatus.
 */
@Serializable
data class RoomInfo(
    val id: String = "",
    val name: String = "",
    val type: String = "",
    val ownerId: String = "",
    val customProperties: String = "",
    val maxPlayerCount: Int = 0,
    val players: List<PlayerInfo> = listOf(),
    val status: Int = BattleConstants.RoomStatus.NOT_STARTED,
)
