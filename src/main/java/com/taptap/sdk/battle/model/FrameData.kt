package com.taptap.sdk.battle.model

import kotlinx.serialization.Serializable

/**
 * One frame: its number (from 1) and the inputs sent since the previous frame, in arrival order.
 */
@Serializable
data class FrameData(
    val frameId: Int = 0,
    val inputs: List<FrameInput> = listOf(),
)

@Serializable
data class FrameInput(
    val playerId: String = "",
    val data: String = "",
)
