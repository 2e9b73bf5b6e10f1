/*
 * Dispatch action that reports a battle service error to one listener, with no data.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback

internal object BattleServiceErrorAction : (TapOnlineBattleCallback) -> Unit {
    override fun invoke(listener: TapOnlineBattleCallback) {
        listener.onBattleServiceError()
    }
}
