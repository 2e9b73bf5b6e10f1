package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback

/**
 * Uses the same LeaveRoomNotification as PlayerOfflineAction, with room, owner and player ids.
 */
internal class LeaveRoomAction(private val notification: BattleManager.LeaveRoomNotification) :
    (TapOnlineBattleCallback) -> Unit {
    override fun invoke(listener: TapOnlineBattleCallback) {
        listener.onPlayerLeft(notification.roomId, notification.roomOwnerId, notification.playerId)
    }
}
