/*
 * Connect result: onSuccess yields the player ID, onFailure an ErrorResponse.
 */
package com.taptap.sdk.battle

import com.taptap.sdk.battle.model.ErrorResponse

interface ConnectListener {
    fun onSuccess(playerId: String)
    fun onFailure(error: ErrorResponse)
}
