/*
 * Dispatch action that passes the error code and message from an ErrorResponse to a listener's
 * disconnect callback.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.model.ErrorResponse

internal class DisconnectAction(private val error: ErrorResponse) :
    (TapOnlineBattleCallback) -> Unit {
    override fun invoke(listener: TapOnlineBattleCallback) {
        listener.onDisconnected(error.code, error.msg)
    }
}
