/*
 * Join room result: onSuccess yields the joined RoomInfo, onFailure an ErrorResponse.
 */
package com.taptap.sdk.battle

import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.battle.model.RoomInfo

interface JoinRoomListener {
    fun onSuccess(roomInfo: RoomInfo)
    fun onFailure(error: ErrorResponse)
}
