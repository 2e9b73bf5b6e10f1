/*
 * Keeps an older singleton entry point working by passing each call straight to the function of
 * the same name on TapTapOnlineBattle, with the same arguments and in the same order. It holds no
 * state, and it adds no checks or ordering of its own. Each method returns whatever its target
 * returns. The Deprecated annotations with ReplaceWith let the IDE rewrite callers to use
 * TapTapOnlineBattle directly.
 */
package com.taptap.sdk.battle

import com.taptap.sdk.battle.model.BattleConstants.RoomLimit
import com.taptap.sdk.battle.model.CreateRoomConfig
import com.taptap.sdk.battle.model.MatchRoomConfig
import com.taptap.sdk.battle.model.PlayerConfig

/**
 * TapTap联机入口
 */
@Deprecated("Use TapTapOnlineBattle instead", ReplaceWith("TapTapOnlineBattle"))
object TapTapBattle {

    /**
     * JvmStatic lets Java code call these as static methods on TapTapBattle, without going through
     * INSTANCE. There is no JvmOverloads, so Java sees only the full parameter list and must pass
     * every argument. For example, Java passes null for the listener here.
     */
    @JvmStatic
    @Deprecated("Use TapTapOnlineBattle.connect", ReplaceWith("TapTapOnlineBattle.connect(listener)"))
    fun connect(listener: ConnectListener? = null) =
        TapTapOnlineBattle.connect(listener)

    @JvmStatic
    @Deprecated("Use TapTapOnlineBattle.disconnect", ReplaceWith("TapTapOnlineBattle.disconnect(listener)"))
    fun disconnect(listener: DisconnectListener? = null) =
        TapTapOnlineBattle.disconnect(listener)

    /**
     * Apart from getVersion, these wrappers use expression bodies with no declared return type.
     * Their return types are inferred from the TapTapOnlineBattle functions, so changing a
     * target's return type also changes the public signature of its wrapper.
     */
    @JvmStatic
    @Deprecated("Use TapTapOnlineBattle.createRoom", ReplaceWith("TapTapOnlineBattle.createRoom(request, listener)"))
    fun createRoom(
        request: CreateRoomConfig,
        listener: CreateRoomListener? = null
    ) =
        TapTapOnlineBattle.createRoom(request, listener)

    @JvmStatic
    @Deprecated("Use TapTapOnlineBattle.matchRoom", ReplaceWith("TapTapOnlineBattle.matchRoom(request, listener)"))
    fun matchRoom(request: MatchRoomConfig, listener: MatchRoomListener? = null) =
        TapTapOnlineBattle.matchRoom(request, listener)

    /**
     * The defaults are filled in here and always passed on explicitly. Any defaults on the target
     * function are therefore never used through this path. For example, getRoomList() forwards
     * ("", 0, RoomLimit.DEFAULT_ROOM_LIST_LIMIT, null).
     */
    @JvmStatic
    @Deprecated("Use TapTapOnlineBattle.getRoomList", ReplaceWith("TapTapOnlineBattle.getRoomList(roomType, offset, limit, listener)"))
    fun getRoomList(
        roomType: String = "",
        offset: Int = 0,
        limit: Int = RoomLimit.DEFAULT_ROOM_LIST_LIMIT,
        listener: GetRoomListListener? = null
    ) =
        TapTapOnlineBattle.getRoomList(roomType, offset, limit, listener)

    /**
     * When the caller leaves out playerConfig, a new PlayerConfig() is built for each call. No
     * instance is shared between calls.
     */
    @JvmStatic
    @Deprecated("Use TapTapOnlineBattle.joinRoom", ReplaceWith("TapTapOnlineBattle.joinRoom(roomId, playerConfig, listener)"))
    fun joinRoom(
        roomId: String,
        playerConfig: PlayerConfig = PlayerConfig(),
        listener: JoinRoomListener? = null
    ) =
        TapTapOnlineBattle.joinRoom(roomId, playerConfig, listener)

    @JvmStatic
    @Deprecated("Use TapTapOnlineBattle.leaveRoom", ReplaceWith("TapTapOnlineBattle.leaveRoom(listener)"))
    fun leaveRoom(listener: LeaveRoomListener? = null) =
        TapTapOnlineBattle.leaveRoom(listener)

    @JvmStatic
    @Deprecated("Use TapTapOnlineBattle.updatePlayerCustomStatus", ReplaceWith("TapTapOnlineBattle.updatePlayerCustomStatus(status, listener)"))
    fun updatePlayerCustomStatus(
        status: Int,
        listener: UpdatePlayerCustomStatusListener? = null
    ) =
        TapTapOnlineBattle.updatePlayerCustomStatus(status, listener)

    @JvmStatic
    @Deprecated("Use TapTapOnlineBattle.updatePlayerCustomProperties", ReplaceWith("TapTapOnlineBattle.updatePlayerCustomProperties(properties, listener)"))
    fun updatePlayerCustomProperties(
        properties: String,
        listener: UpdatePlayerCustomPropertiesListener? = null
    ) =
        TapTapOnlineBattle.updatePlayerCustomProperties(properties, listener)

    /**
     * Both text arguments default to "" and are forwarded as given. Whatever that value means is
     * decided by the target function, not by this wrapper.
     */
    @JvmStatic
    @Deprecated("Use TapTapOnlineBattle.updateRoomProperties", ReplaceWith("TapTapOnlineBattle.updateRoomProperties(roomName, properties, listener)"))
    fun updateRoomProperties(
        roomName: String = "",
        properties: String = "",
        listener: UpdateRoomPropertiesListener? = null
    ) =
        TapTapOnlineBattle.updateRoomProperties(roomName, properties, listener)

    @JvmStatic
    @Deprecated("Use TapTapOnlineBattle.startFrameSync", ReplaceWith("TapTapOnlineBattle.startFrameSync(listener)"))
    fun startFrameSync(listener: StartFrameSyncListener? = null) =
        TapTapOnlineBattle.startFrameSync(listener)

    @JvmStatic
    @Deprecated("Use TapTapOnlineBattle.sendFrameInput", ReplaceWith("TapTapOnlineBattle.sendFrameInput(data, listener)"))
    fun sendFrameInput(data: String, listener: SendFrameInputListener? = null) =
        TapTapOnlineBattle.sendFrameInput(data, listener)

    @JvmStatic
    @Deprecated("Use TapTapOnlineBattle.stopFrameSync", ReplaceWith("TapTapOnlineBattle.stopFrameSync(listener)"))
    fun stopFrameSync(listener: StopFrameSyncListener? = null) =
        TapTapOnlineBattle.stopFrameSync(listener)

    @JvmStatic
    @Deprecated("Use TapTapOnlineBattle.kickRoomPlayer", ReplaceWith("TapTapOnlineBattle.kickRoomPlayer(playerID, listener)"))
    fun kickRoomPlayer(playerID: String, listener: KickRoomPlayerListener? = null) =
        TapTapOnlineBattle.kickRoomPlayer(playerID, listener)

    /**
     * When left out, type is forwarded as 0 and receivers as a new empty list. How an empty
     * receiver list is treated is up to the target function.
     */
    @JvmStatic
    @Deprecated("Use TapTapOnlineBattle.sendCustomMessage", ReplaceWith("TapTapOnlineBattle.sendCustomMessage(msg, type, receivers, listener)"))
    fun sendCustomMessage(
        msg: String,
        type: Int = 0,
        receivers: List<String> = emptyList(),
        listener: SendCustomMessageListener? = null
    ) =
        TapTapOnlineBattle.sendCustomMessage(msg, type, receivers, listener)

    /**
     * Unlike the other wrappers, the listener here is non-nullable and has no default, so a
     * callback must be given. The same holds for unRegisterOnlineBattleCallback.
     */
    @JvmStatic
    @Deprecated("Use TapTapOnlineBattle.registerOnlineBattleCallback", ReplaceWith("TapTapOnlineBattle.registerOnlineBattleCallback(listener)"))
    fun registerOnlineBattleCallback(listener: TapOnlineBattleCallback) =
        TapTapOnlineBattle.registerOnlineBattleCallback(listener)

    @JvmStatic
    @Deprecated("Use TapTapOnlineBattle.unRegisterOnlineBattleCallback", ReplaceWith("TapTapOnlineBattle.unRegisterOnlineBattleCallback(listener)"))
    fun unRegisterOnlineBattleCallback(listener: TapOnlineBattleCallback) =
        TapTapOnlineBattle.unRegisterOnlineBattleCallback(listener)

    /**
     * The capitalised name matches the target function, so ReplaceWith is a plain rename. The seed
     * is forwarded unchanged.
     */
    @JvmStatic
    @Deprecated("Use TapTapOnlineBattle.NewRandomNumberGenerator", ReplaceWith("TapTapOnlineBattle.NewRandomNumberGenerator(seed)"))
    fun NewRandomNumberGenerator(seed: Int) =
        TapTapOnlineBattle.NewRandomNumberGenerator(seed)

    /**
     * logToConsole defaults to true in this wrapper, and that value is passed on even when the
     * caller leaves it out.
     */
    @JvmStatic
    @Deprecated("Use TapTapOnlineBattle.setLogLevel", ReplaceWith("TapTapOnlineBattle.setLogLevel(level, logToConsole)"))
    fun setLogLevel(level: Int, logToConsole: Boolean = true) =
        TapTapOnlineBattle.setLogLevel(level, logToConsole)

    /**
     * This is the only wrapper with a declared return type. Because of that, the compiler flags
     * any change to the return type of TapTapOnlineBattle.getVersion instead of silently inferring
     * a new one.
     */
    @JvmStatic
    @Deprecated("Use TapTapOnlineBattle.getVersion", ReplaceWith("TapTapOnlineBattle.getVersion()"))
    fun getVersion(): String =
        TapTapOnlineBattle.getVersion()
}
