package com.taptap.sdk.battle.model

import kotlinx.serialization.Serializable

/**
 * 玩家配置: the custom status and properties a player enters a room with.
 */
@Serializable
data class PlayerConfig(
    val customStatus: Int = 0,
    val customProperties: String = "",
)
