/*
 * Dispatch action that hands the sender's player id and message from a custom message notification
 * to one listener.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback

internal class CustomMessageAction(private val notification: BattleManager.CustomMessageNotification) :
    (TapOnlineBattleCallback) -> Unit {
    override fun invoke(listener: TapOnlineBattleCallback) {
        listener.onCustomMessageReceived(notification.playerId, notification.msg)
    }
}
