/*
 * Dispatch action that hands a single received FrameData object unchanged to one listener's frame
 * callback.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.model.FrameData

internal class FrameSyncAction(private val frame: FrameData) : (TapOnlineBattleCallback) -> Unit {
    override fun invoke(listener: TapOnlineBattleCallback) {
        listener.onFrameReceived(frame)
    }
}
