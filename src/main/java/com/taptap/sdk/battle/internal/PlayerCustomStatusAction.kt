/*
 * Dispatch action that passes a player's id and new custom status from a notification to one
 * listener.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback

internal class PlayerCustomStatusAction(private val notification: BattleManager.PlayerCustomStatusNotification) :
    (TapOnlineBattleCallback) -> Unit {
    override fun invoke(listener: TapOnlineBattleCallback) {
        listener.onPlayerCustomStatusChanged(notification.playerId, notification.status)
    }
}
