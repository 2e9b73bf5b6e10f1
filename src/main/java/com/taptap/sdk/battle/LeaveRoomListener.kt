/*
 * Leave room result: onSuccess carries no data, onFailure an ErrorResponse.
 */
package com.taptap.sdk.battle

import com.taptap.sdk.battle.model.ErrorResponse

interface LeaveRoomListener {
    fun onSuccess()
    fun onFailure(error: ErrorResponse)
}
