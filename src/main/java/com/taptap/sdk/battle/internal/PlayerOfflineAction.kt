/*
 * Dispatch action that reads room, owner and player ids from a leave notification and reports the
 * player as offline.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback

internal class PlayerOfflineAction(private val notification: BattleManager.LeaveRoomNotification) :
    (TapOnlineBattleCallback) -> Unit {
    override fun invoke(listener: TapOnlineBattleCallback) {
        listener.onPlayerOffline(notification.roomId, notification.roomOwnerId, notification.playerId)
    }
}
