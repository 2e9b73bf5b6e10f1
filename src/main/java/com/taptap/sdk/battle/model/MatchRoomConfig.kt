package com.taptap.sdk.battle.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire keys as CreateRoomConfig: roomCfg and playerCfg.
 */
@Serializable
data class MatchRoomConfig(
    @SerialName("roomCfg")
    val roomConfig: RoomConfig = RoomConfig(),
    @SerialName("playerCfg")
    val playerConfig: PlayerConfig = PlayerConfig(),
)
