package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback

/**
 * Forwards a player's changed custom properties, keyed by that player's id.
 */
internal class PlayerCustomPropertiesAction(private val n: BattleManager.CustomPropsN) :
    (TapOnlineBattleCallback) -> Unit {
    override fun invoke(listener: TapOnlineBattleCallback) {
        listener.onPlayerCustomPropertiesChanged(n.playerId, n.properties)
    }
}
