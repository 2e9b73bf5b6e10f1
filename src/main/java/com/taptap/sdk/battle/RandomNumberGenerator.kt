/*
 * Owns a generator handle from TapOnlineBattleRemote; randomInt draws from it, and free or close
 * releases it, after which randomInt returns 0.
 */
package com.taptap.sdk.battle

import com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote
import java.io.Closeable

class RandomNumberGenerator(private var objID: Long = -1) : Closeable {

    /**
     * The seed goes to the remote, and the handle it returns becomes objID.
     */
    constructor(seed: Int) : this(TapOnlineBattleRemote.newRandomNumberGenerator(seed))

    @Synchronized
    fun randomInt(): Int {
        // A negative handle gives 0 without calling the remote.
        if (objID < 0) return 0
        return TapOnlineBattleRemote.randomInt(objID)
    }

    @Synchronized
    fun free() {
        if (objID < 0) return
        TapOnlineBattleRemote.freeRandomNumberGenerator(objID)
        objID = -1
    }

    override fun close() {
        free()
    }
}
