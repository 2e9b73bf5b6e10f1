/*
 * Bundles the room settings and the owner's own player settings into one serializable
 * room-creation payload.
 */
package com.taptap.sdk.battle.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields are serialized under the keys roomCfg and playerCfg; a missing key decodes to a
 * default-built config.
 */
@Serializable
data class CreateRoomConfig(
    /**
     * 房间配置
     */
    @SerialName("roomCfg")
    val roomConfig: RoomConfig = RoomConfig(),

    /**
     * owner 自身的 player 配置
     */
    @SerialName("playerCfg")
    val playerConfig: PlayerConfig = PlayerConfig(),
)
