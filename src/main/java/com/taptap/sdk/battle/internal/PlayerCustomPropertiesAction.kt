/*
 * Dispatch action that forwards a player's id and changed custom properties from a notification to
 * one listener.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback

internal class PlayerCustomPropertiesAction(private val notification: BattleManager.PlayerCustomPropertiesNotification) :
    (TapOnlineBattleCallback) -> Unit {
    override fun invoke(listener: TapOnlineBattleCallback) {
        listener.onPlayerCustomPropertiesChanged(notification.playerId, notification.properties)
    }
}
