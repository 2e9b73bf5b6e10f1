package com.taptap.sdk.battle

import com.taptap.sdk.battle.model.ErrorResponse

/**
 * Receives the outcome of updating the player's custom properties.
 */
interface UpdatePlayerCustomPropertiesListener {
    fun onSuccess()
    fun onFailure(error: ErrorResponse)
}
