package com.taptap.sdk.battle.model

import kotlinx.serialization.Serializable

/**
 * One entry of a room list page.
 */
@Serializable
data class RoomBasicInfo(
    val id: String = "",
    val name: String = "",
    val type: String = "",
    val customProperties: String = "",
    val maxPlayerCount: Int = 0,
    val playerCount: Int = 0,
)
