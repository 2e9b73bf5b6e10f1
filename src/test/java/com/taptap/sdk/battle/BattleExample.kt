/*
 * Runs one scripted battle session as a printed walk-through rather than as assertions. It
 * initialises and logs in the SDK, connects, and creates a room. A second player made directly on
 * BattleServer then joins, both players change custom status, and one frame-sync round runs and is
 * stopped. Every listener reply and every push reaching the registered callback is printed, with
 * settle() after each request so the server processes it and the main looper delivers the answer.
 * The run ends with seeded random draws and a read of the debug log.
 */
package com.taptap.sdk.battle

import android.app.Activity
import android.os.Looper
import com.taptap.sdk.battle.internal.BattleManager.JoinReq
import com.taptap.sdk.battle.model.CreateRoomConfig
import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.battle.model.FrameData
import com.taptap.sdk.battle.model.FrameSyncInfo
import com.taptap.sdk.battle.model.PlayerConfig
import com.taptap.sdk.battle.model.RoomInfo
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.onlinebattle.server.BattleServer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The battle API the game does not use (frame sync, custom status, random generator, log level,
 * version) against the battle-server stand-in, with a second player played by the stand-in.
 * Run: mvn -q test -Dtest=BattleExample [-Dseed=42] [-Dinputs=jump,dig] [-Dstatus=7]
 */
@RunWith(RobolectricTestRunner::class)
class BattleExample {
    /**
     * Read once from -D system properties; inputs is split on commas, so the default gives two
     * inputs, the first sent by this client and the rest by the second player.
     */
    private val seed = System.getProperty("seed", "42").toInt()
    private val inputs = System.getProperty("inputs", "jump,dig").split(",")
    private val status = System.getProperty("status", "7").toInt()

    /**
     * Two rounds of server sync followed by a main-looper drain, so whatever the first drain
     * passes back to the server is also processed and answered.
     */
    private fun settle() = repeat(2) { BattleServer.sync(); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * One object serves as every listener kind used here; the listener interface decides which
     * onSuccess overload is called, so each reply prints under the given name.
     */
    private fun listener(name: String) = object : ConnectListener, CreateRoomListener,
        UpdatePlayerCustomStatusListener, StartFrameSyncListener, SendFrameInputListener, StopFrameSyncListener {
        override fun onSuccess() = println("$name -> ok")
        override fun onSuccess(playerId: String) = println("$name -> $playerId")
        override fun onSuccess(roomInfo: RoomInfo) = println("$name -> ${roomInfo.id}")
        override fun onFailure(error: ErrorResponse) = println("$name -> failed ${error.code} ${error.msg}")
    }

    @Test
    fun run() {
        TapTapSdk.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions("example", "token", 0))
        TapTapLogin.loginWithScopes(Robolectric.buildActivity(Activity::class.java).get(), arrayOf("public_profile"), TapTapCallback<TapTapAccount> { })
        BattleServer.tickMillis = 0
        println("getVersion -> ${TapTapOnlineBattle.getVersion()}")
        TapTapOnlineBattle.setLogLevel(2, true)
        TapTapOnlineBattle.registerOnlineBattleCallback(object : TapOnlineBattleCallback {
            override fun onPlayerCustomStatusChanged(playerId: String, status: Int) = println("push playerCustomStatus: $playerId $status")
            override fun onFrameSyncStarted(frameSyncInfo: FrameSyncInfo) = println("push frameSyncStarted: $frameSyncInfo")
            override fun onFrameReceived(frameData: FrameData) = println("push frame: $frameData")
            override fun onFrameSyncStopped(roomId: String, frameSyncId: Int, reason: Int) = println("push frameSyncStopped: $roomId $frameSyncId reason $reason")
        })
        TapTapOnlineBattle.connect(listener("connect"))
        settle()
        TapTapOnlineBattle.createRoom(CreateRoomConfig(), listener("createRoom"))
        settle()
        val other = BattleServer.connectPlayer("example-friend")
        // The only room on the server is the one just created, so single() picks it; the join
        // request travels as the JSON of JoinReq in bytes.
        BattleServer.joinRoom(0, other, Json.encodeToString(JoinReq(BattleServer.rooms().single().id)).toByteArray())
        TapTapOnlineBattle.updatePlayerCustomStatus(status, listener("updatePlayerCustomStatus($status)"))
        // The second player's status is status + 1 (8 with the default 7), so its push can be told
        // apart from this client's own update.
        BattleServer.updatePlayerCustomStatus(0, other, status + 1)
        settle()
        println("server room -> ${BattleServer.rooms().single().players}")
        TapTapOnlineBattle.startFrameSync(listener("startFrameSync"))
        settle()
        TapTapOnlineBattle.sendFrameInput(inputs[0], listener("sendFrameInput(${inputs[0]})"))
        // With the default inputs, jump comes from this client and dig from the second player;
        // both are queued before the tick below turns them into a frame.
        inputs.drop(1).forEach { BattleServer.sendFrameInput(0, other, it.toByteArray()) }
        settle()
        BattleServer.tick()
        TapTapOnlineBattle.stopFrameSync(listener("stopFrameSync"))
        settle()
        val generator = TapTapOnlineBattle.NewRandomNumberGenerator(seed)
        println("NewRandomNumberGenerator($seed).randomInt() x5 -> ${List(5) { generator.randomInt() }}")
        generator.close()
        // Shows what randomInt returns once the generator is closed; the test suite expects 0
        // here.
        println("after close -> ${generator.randomInt()}")
        val log = RuntimeEnvironment.getApplication().cacheDir.resolve("sdk.log").readLines()
        println("setLogLevel(2, true) -> ${log.size} native debug lines, e.g. ${log.first()}")
    }
}
