/*
 * Deprecated wrapper around a generator handle held by TapOnlineBattleRemote: randomInt reads from
 * it, and free or close releases it.
 */
package com.taptap.sdk.battle

import com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote
import java.io.Closeable

@Deprecated("Use RandomNumberGenerator instead",
    replaceWith = ReplaceWith("RandomNumberGenerator", "com.taptap.sdk.battle.RandomNumberGenerator"))
/**
 * A negative objID means no generator: randomInt returns 0 and free does nothing. free sets it to -1.
 */
class BattleRandomGenerator(objID: Long = -1) : Closeable {
    var objID = objID
        private set

    /**
     * Both methods lock this instance, so randomInt cannot run against a handle while free is
     * releasing it on another thread.
     */
    @Synchronized
    @Deprecated("Use RandomNumberGenerator.randomInt()")
    fun randomInt(): Int {
        if (objID < 0) return 0
        return TapOnlineBattleRemote.randomInt(objID)
    }

    @Synchronized
    @Deprecated("Use RandomNumberGenerator.free()")
    fun free() {
        if (objID < 0) return
        TapOnlineBattleRemote.freeRandomNumberGenerator(objID)
        objID = -1
    }

    /**
     * Because free resets objID, repeated close calls do nothing after the first.
     */
    override fun close() {
        free()
    }
}
