/*
 * Dispatch action that passes the room id, frame sync id and stop reason from a notification to
 * one listener.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback

internal class FrameSyncStopAction(private val notification: BattleManager.FrameSyncStopNotification) :
    (TapOnlineBattleCallback) -> Unit {
    override fun invoke(listener: TapOnlineBattleCallback) {
        listener.onFrameSyncStopped(notification.roomId, notification.frameSyncId, notification.reason)
    }
}
