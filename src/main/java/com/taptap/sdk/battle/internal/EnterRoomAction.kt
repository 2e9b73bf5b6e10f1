/*
 * Dispatch action that forwards the room id and entering player's info from a notification to one
 * listener.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback

internal class EnterRoomAction(private val notification: BattleManager.EnterRoomNotification) :
    (TapOnlineBattleCallback) -> Unit {
    override fun invoke(listener: TapOnlineBattleCallback) {
        listener.onPlayerEntered(notification.roomId, notification.playerInfo)
    }
}
