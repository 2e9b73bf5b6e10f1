package com.taptap.sdk.battle.model

import kotlinx.serialization.Serializable

/**
 * 房间配置: limits in BattleConstants.RoomLimit and SizeLimit.
 */
@Serializable
data class RoomConfig(
    val maxPlayerCount: Int = 2,
    val type: String = "",
    val matchParams: Map<String, String> = mapOf(),
    val name: String = "",
    val customProperties: String = "",
)
