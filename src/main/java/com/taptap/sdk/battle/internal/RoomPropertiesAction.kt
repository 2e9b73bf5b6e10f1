package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback

internal class RoomPropertiesAction(private val n: BattleManager.RoomPropsN) :
    (TapOnlineBattleCallback) -> Unit {
    override fun invoke(listener: TapOnlineBattleCallback) {
        // A null name or null custom properties reach the listener as empty strings.
        listener.onRoomPropertiesChanged(n.id, n.name ?: "", n.customProperties ?: "")
    }
}
