/*
 * Dispatch action that forwards the FrameSyncInfo unchanged to one listener when frame sync
 * starts.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.model.FrameSyncInfo

internal class FrameSyncStartAction(private val info: FrameSyncInfo) :
    (TapOnlineBattleCallback) -> Unit {
    override fun invoke(listener: TapOnlineBattleCallback) {
        listener.onFrameSyncStarted(info)
    }
}
