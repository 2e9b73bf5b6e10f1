/*
 * Disconnects BattleManager when the login status equals either of two specific codes; all other
 * codes are ignored.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.login.TapTapLoginCallback

object LoginStatusListener : TapTapLoginCallback {
    override fun onLoginStatusChange(status: Int) {
        if (status == 200001 || status == 200004) {
            logInfo("onLoginStatusChange: status=$status")
            BattleManager.disconnect()
        }
    }
}
