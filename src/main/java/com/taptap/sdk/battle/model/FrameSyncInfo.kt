package com.taptap.sdk.battle.model

import kotlinx.serialization.Serializable

/**
 * A started frame sync; every player of the room gets the same seed (for RandomNumberGenerator).
 */
@Serializable
data class FrameSyncInfo(
    val roomId: String = "",
    val frameSyncId: Int = 0,
    val seed: Int = 0,
)
