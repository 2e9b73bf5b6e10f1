package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback

/**
 * Reports a player joining, with the room id and that player's info.
 */
internal class EnterRoomAction(private val n: BattleManager.EnterRoomN) :
    (TapOnlineBattleCallback) -> Unit {
    override fun invoke(listener: TapOnlineBattleCallback) {
        listener.onPlayerEntered(n.roomId, n.playerInfo)
    }
}
