/*
 * Room creation result: onSuccess yields the RoomInfo, onFailure an ErrorResponse.
 */
package com.taptap.sdk.battle

import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.battle.model.RoomInfo

interface CreateRoomListener {
    fun onSuccess(roomInfo: RoomInfo)
    fun onFailure(error: ErrorResponse)
}
