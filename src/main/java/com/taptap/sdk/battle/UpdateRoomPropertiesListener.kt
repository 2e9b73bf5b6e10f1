package com.taptap.sdk.battle

import com.taptap.sdk.battle.model.ErrorResponse

/**
 * Receives the outcome of updating the room's name and custom properties.
 */
interface UpdateRoomPropertiesListener {
    fun onSuccess()
    fun onFailure(error: ErrorResponse)
}
