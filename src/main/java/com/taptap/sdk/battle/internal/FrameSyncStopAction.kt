package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback

/**
 * Reports the end of frame sync with room id, frame sync id and reason.
 */
internal class FrameSyncStopAction(private val n: BattleManager.StopN) :
    (TapOnlineBattleCallback) -> Unit {
    override fun invoke(listener: TapOnlineBattleCallback) {
        listener.onFrameSyncStopped(n.roomId, n.frameSyncId, n.reason)
    }
}
