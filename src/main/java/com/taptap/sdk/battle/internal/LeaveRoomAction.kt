package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback

/**
 * Uses the same TripleStrN as PlayerOfflineAction, with room, owner and player ids.
 */
internal class LeaveRoomAction(private val n: BattleManager.TripleStrN) :
    (TapOnlineBattleCallback) -> Unit {
    override fun invoke(listener: TapOnlineBattleCallback) {
        listener.onPlayerLeft(n.roomId, n.roomOwnerId, n.playerId)
    }
}
