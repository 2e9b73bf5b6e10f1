/*
 * Custom message send result: onSuccess carries no data, onFailure an ErrorResponse.
 */
package com.taptap.sdk.battle

import com.taptap.sdk.battle.model.ErrorResponse

interface SendCustomMessageListener {
    fun onSuccess()
    fun onFailure(error: ErrorResponse)
}
