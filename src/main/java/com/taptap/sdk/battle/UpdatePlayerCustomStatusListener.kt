package com.taptap.sdk.battle

import com.taptap.sdk.battle.model.ErrorResponse

/**
 * Receives the outcome of updating the player's custom status.
 */
interface UpdatePlayerCustomStatusListener {
    fun onSuccess()
    fun onFailure(error: ErrorResponse)
}
