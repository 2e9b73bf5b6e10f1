package com.taptap.sdk.battle.model

import kotlinx.serialization.Serializable

/**
 * 玩家信息; status is one of BattleConstants.PlayerStatus (1 online).
 */
@Serializable
data class PlayerInfo(
    val id: String = "",
    val status: Int = BattleConstants.PlayerStatus.ONLINE,
    val customStatus: Int = 0,
    val customProperties: String = "",
)
