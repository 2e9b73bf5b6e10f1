/*
 * Dispatch action that passes the room id and kicked player's id from a notification to one
 * listener.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback

/**
 * 玩家被踢出房间事件
 *
 */
internal class RoomPlayerKickedAction(private val notification: BattleManager.RoomPlayerKickedNotification) :
    (TapOnlineBattleCallback) -> Unit {
    override fun invoke(listener: TapOnlineBattleCallback) {
        listener.onPlayerKicked(notification.roomId, notification.playerId)
    }
}
