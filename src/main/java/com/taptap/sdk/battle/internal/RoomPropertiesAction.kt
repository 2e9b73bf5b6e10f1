/*
 * Dispatch action that reports room property changes to a listener, replacing a null name or null
 * custom properties with an empty string.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback

internal class RoomPropertiesAction(private val notification: BattleManager.RoomPropertiesNotification) :
    (TapOnlineBattleCallback) -> Unit {
    override fun invoke(listener: TapOnlineBattleCallback) {
        listener.onRoomPropertiesChanged(notification.id, notification.name ?: "", notification.customProperties ?: "")
    }
}
