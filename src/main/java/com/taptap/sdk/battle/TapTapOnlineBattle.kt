/*
 * Offers static entry points for online battles. Room, frame-sync, message and disconnect methods
 * each forward one-to-one to BattleManager, which makes its own init and connection checks and
 * answers the listener. The random generator, log level and version helpers instead call
 * ensureInit directly and fall back to defaults when it returns nonzero. ensureInit depends on
 * TapTapKit.context, so the kit must be set up before any call can succeed. Callback registration
 * only edits BattleManager's list, which is why it works before init or connect.
 */
package com.taptap.sdk.battle

import com.taptap.sdk.battle.internal.BattleManager
import com.taptap.sdk.battle.internal.BattleSDK
import com.taptap.sdk.battle.internal.BattleTracker
import com.taptap.sdk.battle.internal.LoginServiceProvider
import com.taptap.sdk.battle.internal.LoginStatusListener
import com.taptap.sdk.battle.model.CreateRoomConfig
import com.taptap.sdk.battle.model.MatchRoomConfig
import com.taptap.sdk.battle.model.PlayerConfig
import com.taptap.sdk.battle.model.TapOnlineBattleConstant
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.login.api.LoginService

/**
 * TapTap联机入口. Each call goes to BattleManager, which initializes the native layer on first use
 * and answers the listener once; register/unregister work before init and connect.
 */
object TapTapOnlineBattle {

    @JvmStatic
    fun connect(listener: ConnectListener?) = BattleManager.connect(listener)

    @JvmStatic
    fun disconnect(listener: DisconnectListener?) = BattleManager.disconnect(listener)

    @JvmStatic
    fun createRoom(request: CreateRoomConfig, listener: CreateRoomListener?) = BattleManager.createRoom(request, listener)

    @JvmStatic
    fun matchRoom(request: MatchRoomConfig, listener: MatchRoomListener?) = BattleManager.matchRoom(request, listener)

    @JvmStatic
    fun getRoomList(roomType: String, offset: Int, limit: Int, listener: GetRoomListListener?) =
        BattleManager.getRoomList(roomType, offset, limit, listener)

    @JvmStatic
    fun joinRoom(roomId: String, playerConfig: PlayerConfig, listener: JoinRoomListener?) =
        BattleManager.joinRoom(roomId, playerConfig, listener)

    @JvmStatic
    fun leaveRoom(listener: LeaveRoomListener?) = BattleManager.leaveRoom(listener)

    @JvmStatic
    fun updatePlayerCustomStatus(status: Int, listener: UpdatePlayerCustomStatusListener?) =
        BattleManager.updatePlayerCustomStatus(status, listener)

    @JvmStatic
    fun updatePlayerCustomProperties(properties: String, listener: UpdatePlayerCustomPropertiesListener?) =
        BattleManager.updatePlayerCustomProperties(properties, listener)

    @JvmStatic
    fun updateRoomProperties(roomName: String, properties: String, listener: UpdateRoomPropertiesListener?) =
        BattleManager.updateRoomProperties(roomName, properties, listener)

    @JvmStatic
    fun startFrameSync(listener: StartFrameSyncListener?) = BattleManager.startFrameSync(listener)

    @JvmStatic
    fun sendFrameInput(data: String, listener: SendFrameInputListener?) = BattleManager.sendFrameInput(data, listener)

    @JvmStatic
    fun stopFrameSync(listener: StopFrameSyncListener?) = BattleManager.stopFrameSync(listener)

    @JvmStatic
    fun kickRoomPlayer(playerID: String, listener: KickRoomPlayerListener?) = BattleManager.kickRoomPlayer(playerID, listener)

    @JvmStatic
    fun sendCustomMessage(msg: String, type: Int, receivers: List<String>, listener: SendCustomMessageListener?) =
        BattleManager.sendCustomMessage(msg, type, receivers, listener)

    /**
     * Registering the same callback twice has no effect, so each push reaches it once;
     * unregistering an unknown callback does nothing.
     */
    @JvmStatic
    fun registerOnlineBattleCallback(listener: TapOnlineBattleCallback) = BattleManager.register(listener)

    @JvmStatic
    fun unRegisterOnlineBattleCallback(listener: TapOnlineBattleCallback) = BattleManager.unregister(listener)

    /** A generator with no handle (always 0) when the native layer cannot start. */
    @JvmStatic
    fun NewRandomNumberGenerator(seed: Int): RandomNumberGenerator =
        if (ensureInit() == 0) RandomNumberGenerator(seed) else RandomNumberGenerator()

    /**
     * When init fails the log level is silently not applied.
     */
    @JvmStatic
    fun setLogLevel(level: Int, logToConsole: Boolean) {
        if (ensureInit() == 0) BattleSDK.setLogLevel(level, logToConsole)
    }

    /**
     * A null version from the native layer, or a failed init, both yield an empty string.
     */
    @JvmStatic
    fun getVersion(): String = if (ensureInit() == 0) BattleSDK.getVersion() ?: "" else ""

    /**
     * Starts the native layer once (SDK context from TapTapSdk.init), then watches the login and
     * tracks the init. 0, or the error code: 101 before TapTapSdk.init, -2 when native init fails.
     */
    @Synchronized
    internal fun ensureInit(): Int {
        // The lock is held across the whole check-and-initialize, so concurrent first callers
        // initialize the native layer only once and later calls return here.
        if (BattleSDK.isInitialized) return 0
        // Without a kit context nothing is attempted, and the next call tries again.
        val context = TapTapKit.context ?: return TapOnlineBattleConstant.ERROR_NOT_INIT_OR_LOGIN
        BattleSDK.initialize(context)
        // initialize can fail without throwing, so the flag is read again; since it stays false, a
        // later call retries the whole setup.
        if (!BattleSDK.isInitialized) return TapOnlineBattleConstant.ERROR_INIT_INTERNAL_FAILED
        // This step runs only on the first successful init; a failure here is logged and init
        // still reports 0.
        try {
            (LoginServiceProvider() as LoginService).registerTapLoginCallback(LoginStatusListener)
            BattleTracker.trackInit()
        } catch (e: Throwable) {
            logError("Battle SDK 登录监听或埋点失败", e)
        }
        return 0
    }
}
