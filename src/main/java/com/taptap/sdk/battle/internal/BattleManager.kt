/*
 * Turns each public battle method into a checked native request and routes native results and
 * pushes back to listeners. A method calls request, which runs checks, stores a Pending under a
 * fresh reqID and calls the matching Remote function. The native layer answers through an
 * on…Callback, and finish posts it to the main looper, where the Pending is removed, decoded and
 * answered. Pushes enter through on…Notification, pass the clientID filter in push, and reach
 * every registered callback. clientID is set only when connect's result decodes and is cleared by
 * dropConnection; every method except connect fails with ERROR_UNAUTHORIZED while it is null.
 */
package com.taptap.sdk.battle.internal

import android.os.Handler
import android.os.Looper
import com.taptap.sdk.battle.ConnectListener
import com.taptap.sdk.battle.CreateRoomListener
import com.taptap.sdk.battle.DisconnectListener
import com.taptap.sdk.battle.GetRoomListListener
import com.taptap.sdk.battle.JoinRoomListener
import com.taptap.sdk.battle.KickRoomPlayerListener
import com.taptap.sdk.battle.LeaveRoomListener
import com.taptap.sdk.battle.MatchRoomListener
import com.taptap.sdk.battle.SendCustomMessageListener
import com.taptap.sdk.battle.SendFrameInputListener
import com.taptap.sdk.battle.StartFrameSyncListener
import com.taptap.sdk.battle.StopFrameSyncListener
import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.TapTapOnlineBattle
import com.taptap.sdk.battle.UpdatePlayerCustomPropertiesListener
import com.taptap.sdk.battle.UpdatePlayerCustomStatusListener
import com.taptap.sdk.battle.UpdateRoomPropertiesListener
import com.taptap.sdk.battle.model.AccessToken
import com.taptap.sdk.battle.model.BattleConstants.MessageReceiverType
import com.taptap.sdk.battle.model.BattleConstants.RoomLimit
import com.taptap.sdk.battle.model.BattleConstants.SizeLimit
import com.taptap.sdk.battle.model.CreateRoomConfig
import com.taptap.sdk.battle.model.ErrorCode
import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.battle.model.FrameData
import com.taptap.sdk.battle.model.FrameSyncInfo
import com.taptap.sdk.battle.model.MatchRoomConfig
import com.taptap.sdk.battle.model.PlayerConfig
import com.taptap.sdk.battle.model.PlayerInfo
import com.taptap.sdk.battle.model.RoomConfig
import com.taptap.sdk.battle.model.RoomInfo
import com.taptap.sdk.battle.model.RoomListData
import com.taptap.sdk.battle.model.SignInRequest
import com.taptap.sdk.battle.model.TapOnlineBattleConstant
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote as Remote
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/**
 * The battle connection. Each call is checked (init, connection, limits), sent to the native layer
 * with a new reqID, and its listener is answered exactly once: at once when a check or the native
 * call fails, else when the result callback for that reqID arrives. Results and pushes are handled
 * on the main looper in arrival order; pushes for another clientID and results for reqIDs not sent
 * here are dropped. Payloads both ways are the UTF-8 JSON of the models.
 */
internal object BattleManager {

    /**
     * The notification bodies below are decoded from push payloads; the defaults let fields
     * missing from the JSON still decode.
     */
    @Serializable
    class CustomMessageNotification(val playerId: String = "", val msg: String = "")

    @Serializable
    class EnterRoomNotification(val roomId: String = "", val playerInfo: PlayerInfo = PlayerInfo())

    @Serializable
    class FrameSyncStopNotification(val roomId: String = "", val frameSyncId: Int = 0, val reason: Int = 0)

    @Serializable
    class LeaveRoomNotification(val roomId: String = "", val roomOwnerId: String = "", val playerId: String = "")

    @Serializable
    class PlayerCustomPropertiesNotification(val playerId: String = "", val properties: String = "")

    @Serializable
    class PlayerCustomStatusNotification(val playerId: String = "", val status: Int = 0)

    @Serializable
    class RoomPlayerKickedNotification(val roomId: String = "", val playerId: String = "")

    /**
     * name and customProperties decode to null when the push leaves them out.
     */
    @Serializable
    class RoomPropertiesNotification(val id: String = "", val name: String? = null, val customProperties: String? = null)

    // Request and result bodies.
    @Serializable
    class RoomListReq(val roomType: String = "", val offset: Int = 0, val limit: Int = 0)

    /**
     * The player config travels under the JSON key "playerCfg".
     */
    @Serializable
    class JoinReq(val roomId: String = "", @SerialName("playerCfg") val playerConfig: PlayerConfig = PlayerConfig())

    @Serializable
    class RoomPropsReq(val name: String? = null, val customProperties: String? = null)

    @Serializable
    class MessageReq(val msg: String = "", val type: Int = 0, val receivers: List<String> = listOf())

    /**
     * Only playerId is read from the connect result; it becomes the listener's success value.
     */
    @Serializable
    class SignInResult(val playerId: String = "")

    /**
     * A null Answer means nobody is told the outcome, though start, success and failure are still
     * tracked.
     */
    private class Answer<T>(val ok: (T) -> Unit, val fail: (ErrorResponse) -> Unit)

    private class Pending<T>(
        val funcName: String,
        val answer: Answer<T>?,
        val decode: (String, ByteArray?) -> T,
    ) {
        // One session id per call ties its start, success and failure tracking events together.
        val sessionId = generateSessionId()

        fun fail(error: ErrorResponse) {
            track { BattleTracker.trackFail(funcName, sessionId, errorCode = error.code, errorMessage = error.msg) }
            answer?.fail?.invoke(error)
        }

        fun finish(clientID: String, success: Boolean, data: ByteArray?) {
            // A failed result's body is parsed as ErrorResponse; a missing or unreadable body
            // becomes ERROR_UNKNOWN.
            if (!success) return fail(errorOf(data))
            // A decode error, including null data reaching decode, answers failure with
            // ERROR_UNKNOWN and the exception message.
            val result = try {
                decode(clientID, data)
            } catch (e: Exception) {
                return fail(ErrorResponse(TapOnlineBattleConstant.ERROR_UNKNOWN, e.message ?: ""))
            }
            // Success is tracked only after the body has decoded.
            track { BattleTracker.trackSuccess(funcName, sessionId) }
            answer?.ok?.invoke(result)
        }
    }

    private val json = TapJson.json
    /**
     * incrementAndGet starts IDs at 1; the listener-less disconnect also takes IDs from this
     * counter.
     */
    private val reqIDs = AtomicLong()
    /**
     * Callers insert from any thread while results remove on the main looper; whichever side's
     * remove returns the entry is the only one that answers it.
     */
    private val pending = ConcurrentHashMap<Long, Pending<*>>()
    private val callbacks = CopyOnWriteArrayList<TapOnlineBattleCallback>()
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Written on the main looper (connect result, dropConnection) and read by request on caller
     * threads.
     */
    @Volatile
    private var clientID: String? = null

    /**
     * NONE is for calls whose only result is success or failure.
     */
    private val NONE: (String, ByteArray?) -> Unit = { _, _ -> }
    private val ROOM: (String, ByteArray?) -> RoomInfo = { _, data -> decode(data) }

    /**
     * The list is copy-on-write, so a forEach on the main looper walks a snapshot even if
     * callbacks change meanwhile.
     */
    fun register(callback: TapOnlineBattleCallback) {
        callbacks.addIfAbsent(callback)
    }

    fun unregister(callback: TapOnlineBattleCallback) {
        callbacks.remove(callback)
    }

    /**
     * connect is the only call that needs no clientID (connected = false). It fails with
     * ERROR_ALREADY_CONNECTED when one exists and with ERROR_NOT_INIT_OR_LOGIN when there is no
     * token or no kit options.
     */
    fun connect(listener: ConnectListener?) {
        val token = TapTapLogin.getCurrentTapAccount()?.accessToken
        val options = TapTapKit.sdkOptions
        val check = if (token == null || options == null) TapOnlineBattleConstant.ERROR_NOT_INIT_OR_LOGIN else 0
        // The clientID stored is the one the native layer passes to the result callback; send gets
        // "" because none exists yet, and token!! is reached only after the check has passed.
        request("connect", listener?.let { Answer(it::onSuccess, it::onFailure) }, { cid, data ->
            decode<SignInResult>(data).playerId.also { clientID = cid }
        }, check, connected = false) { id, _ ->
            Remote.connect(id, json.encodeToString(SignInRequest(options.clientId, options.clientToken, AccessToken(token!!.kid, token.macKey))))
        }
    }

    /**
     * finish has already removed this call's own Pending before decode runs dropConnection. The
     * disconnect therefore resolves successfully while every other pending call fails with
     * ERROR_UNAUTHORIZED.
     */
    fun disconnect(listener: DisconnectListener?) =
        request("disconnect", listener?.let { done(it::onSuccess, it::onFailure) }, { _, _ ->
            dropConnection()
        }) { id, cid -> Remote.disconnect(id, cid) }

    /**
     * Room config and player properties are checked by roomOk before sending; any failed limit
     * answers ERROR_INVALID_PARAMS without a reqID.
     */
    fun createRoom(request: CreateRoomConfig, listener: CreateRoomListener?) =
        request("createRoom", listener?.let { Answer(it::onSuccess, it::onFailure) }, ROOM,
            limits(roomOk(request.roomConfig, request.playerConfig))) { id, cid -> Remote.createRoom(id, cid, encode(request)) }

    fun matchRoom(request: MatchRoomConfig, listener: MatchRoomListener?) =
        request("matchRoom", listener?.let { Answer(it::onSuccess, it::onFailure) }, ROOM,
            limits(roomOk(request.roomConfig, request.playerConfig))) { id, cid -> Remote.matchRoom(id, cid, encode(request)) }

    /**
     * Example: offset 0 with limit 0 fails the range 1..MAX_ROOM_LIST_LIMIT and is rejected
     * locally; a negative offset is rejected too.
     */
    fun getRoomList(roomType: String, offset: Int, limit: Int, listener: GetRoomListListener?) =
        request("getRoomList", listener?.let { Answer(it::onSuccess, it::onFailure) }, { _, data -> decode<RoomListData>(data) },
            limits(offset >= 0 && limit in 1..RoomLimit.MAX_ROOM_LIST_LIMIT)) { id, cid ->
            Remote.getRoomList(id, cid, encode(RoomListReq(roomType, offset, limit)))
        }

    /**
     * An empty roomId, or player properties over the byte limit, is rejected before sending.
     */
    fun joinRoom(roomId: String, playerConfig: PlayerConfig, listener: JoinRoomListener?) =
        request("joinRoom", listener?.let { Answer(it::onSuccess, it::onFailure) }, ROOM,
            limits(roomId.isNotEmpty() && playerOk(playerConfig.customProperties))) { id, cid ->
            Remote.joinRoom(id, cid, encode(JoinReq(roomId, playerConfig)))
        }

    fun leaveRoom(listener: LeaveRoomListener?) =
        request("leaveRoom", listener?.let { done(it::onSuccess, it::onFailure) }, NONE) { id, cid ->
            Remote.leaveRoom(id, cid)
        }

    fun updatePlayerCustomStatus(status: Int, listener: UpdatePlayerCustomStatusListener?) =
        request("updatePlayerCustomStatus", listener?.let { done(it::onSuccess, it::onFailure) }, NONE) { id, cid ->
            Remote.updatePlayerCustomStatus(id, cid, status)
        }

    fun updatePlayerCustomProperties(properties: String, listener: UpdatePlayerCustomPropertiesListener?) =
        request("updatePlayerCustomProperties", listener?.let { done(it::onSuccess, it::onFailure) }, NONE,
            limits(playerOk(properties))) { id, cid -> Remote.updatePlayerCustomProperties(id, cid, properties) }

    /** An empty name or properties is sent as null: the server keeps that field as it is. */
    fun updateRoomProperties(roomName: String, properties: String, listener: UpdateRoomPropertiesListener?) =
        request("updateRoomProperties", listener?.let { done(it::onSuccess, it::onFailure) }, NONE,
            limits(roomName.size() <= SizeLimit.ROOM_NAME_MAX_BYTES && properties.size() <= SizeLimit.ROOM_CUSTOM_PROPERTIES_MAX_BYTES)) { id, cid ->
            Remote.updateRoomProperties(id, cid, encode(RoomPropsReq(roomName.ifEmpty { null }, properties.ifEmpty { null })))
        }

    fun startFrameSync(listener: StartFrameSyncListener?) =
        request("startFrameSync", listener?.let { done(it::onSuccess, it::onFailure) }, NONE) { id, cid ->
            Remote.startFrameSync(id, cid)
        }

    /**
     * The input is sent as raw UTF-8 bytes, not wrapped in JSON like the other bodies.
     */
    fun sendFrameInput(data: String, listener: SendFrameInputListener?) =
        request("sendFrameInput", listener?.let { done(it::onSuccess, it::onFailure) }, NONE,
            limits(data.size() <= SizeLimit.BATTLE_INPUT_MAX_BYTES)) { id, cid -> Remote.sendFrameInput(id, cid, data.toByteArray()) }

    fun stopFrameSync(listener: StopFrameSyncListener?) =
        request("stopFrameSync", listener?.let { done(it::onSuccess, it::onFailure) }, NONE) { id, cid ->
            Remote.stopFrameSync(id, cid)
        }

    /**
     * Only an empty playerID is rejected locally.
     */
    fun kickRoomPlayer(playerID: String, listener: KickRoomPlayerListener?) =
        request("kickRoomPlayer", listener?.let { done(it::onSuccess, it::onFailure) }, NONE,
            limits(playerID.isNotEmpty())) { id, cid -> Remote.kickRoomPlayer(id, cid, playerID) }

    /**
     * msg is measured in bytes, type must lie between ALL_EXCEPT_SENDER and SPECIFIC_PLAYERS
     * inclusive, and the receiver count is capped.
     */
    fun sendCustomMessage(msg: String, type: Int, receivers: List<String>, listener: SendCustomMessageListener?) =
        request("sendCustomMessage", listener?.let { done(it::onSuccess, it::onFailure) }, NONE,
            limits(msg.size() <= SizeLimit.CUSTOM_MESSAGE_MAX_BYTES && type in MessageReceiverType.ALL_EXCEPT_SENDER..MessageReceiverType.SPECIFIC_PLAYERS && receivers.size <= SizeLimit.MESSAGE_RECEIVERS_MAX_COUNT)) { id, cid ->
            Remote.sendCustomMessage(id, cid, encode(MessageReq(msg, type, receivers)))
        }

    /** Drops the connection without a listener (the login changed). */
    fun disconnect() {
        // Does nothing when not connected.
        val cid = clientID ?: return
        try {
            // This reqID is never stored in pending, so the later onSignOutCallback for it is
            // dropped in finish.
            Remote.disconnect(reqIDs.incrementAndGet(), cid)
        } catch (e: Throwable) {
            logError("disconnect 失败", e)
        }
        // The connection is dropped even if the native call threw. This runs on the caller's
        // thread, so the pending calls failed here are answered on that thread.
        dropConnection()
    }

    /**
     * Removes every callback, clears clientID and fails all pending calls.
     */
    fun clearListeners() {
        callbacks.clear()
        dropConnection()
    }

    /**
     * Every result callback funnels into finish; onSignOutCallback reports success with no body.
     */
    fun onSignInCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray) = finish(reqID, clientID, success, data)
    fun onSignOutCallback(reqID: Long, clientID: String) = finish(reqID, clientID, true, null)
    fun onCreateRoomCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray) = finish(reqID, clientID, success, data)
    fun onMatchRoomCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray) = finish(reqID, clientID, success, data)
    fun onGetRoomListCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray) = finish(reqID, clientID, success, data)
    fun onJoinRoomCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray) = finish(reqID, clientID, success, data)
    fun onLeaveRoomCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray?) = finish(reqID, clientID, success, data)
    fun onUpdatePlayerCustomStatusCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray?) = finish(reqID, clientID, success, data)
    fun onUpdatePlayerCustomPropertiesCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray?) = finish(reqID, clientID, success, data)
    fun onUpdateRoomPropertiesCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray?) = finish(reqID, clientID, success, data)
    fun onStartBattleCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray?) = finish(reqID, clientID, success, data)
    fun onSendInputCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray?) = finish(reqID, clientID, success, data)
    fun onStopBattleCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray?) = finish(reqID, clientID, success, data)
    fun onKickRoomPlayerCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray?) = finish(reqID, clientID, success, data)
    fun onSendCustomMessageCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray?) = finish(reqID, clientID, success, data)

    /**
     * The push body is parsed as ErrorResponse and used both to fail pending calls and as the
     * callbacks' argument. action is evaluated once, so dropConnection runs once even with no
     * callbacks.
     */
    fun onDisconnectNotification(clientID: String, data: ByteArray) =
        push<ErrorResponse>(clientID, data) { dropConnection(it); DisconnectAction(it) }
    fun onEnterRoomNotification(clientID: String, data: ByteArray) = push(clientID, data, ::EnterRoomAction)
    fun onLeaveRoomNotification(clientID: String, data: ByteArray) = push(clientID, data, ::LeaveRoomAction)
    fun onPlayerOfflineNotification(clientID: String, data: ByteArray) = push(clientID, data, ::PlayerOfflineAction)
    fun onPlayerCustomStatusNotification(clientID: String, data: ByteArray) = push(clientID, data, ::PlayerCustomStatusAction)
    fun onPlayerCustomPropertiesNotification(clientID: String, data: ByteArray) = push(clientID, data, ::PlayerCustomPropertiesAction)
    fun onRoomPropertiesNotification(clientID: String, data: ByteArray) = push(clientID, data, ::RoomPropertiesAction)
    fun onFrameSyncStartNotification(clientID: String, data: ByteArray) = push<FrameSyncInfo>(clientID, data, ::FrameSyncStartAction)
    fun onFrameSync(clientID: String, data: ByteArray) = push<FrameData>(clientID, data, ::FrameSyncAction)
    fun onFrameSyncStopNotification(clientID: String, data: ByteArray) = push(clientID, data, ::FrameSyncStopAction)
    fun onRoomPlayerKickedNotification(clientID: String, data: ByteArray) = push(clientID, data, ::RoomPlayerKickedAction)
    fun onCustomMessageNotification(clientID: String, data: ByteArray) = push(clientID, data, ::CustomMessageAction)
    /**
     * The service-error body is never decoded; only the clientID filter applies before each
     * callback is invoked.
     */
    fun onBattleServiceError(clientID: String, data: ByteArray) = handler.post {
        if (clientID == this.clientID) callbacks.forEach(BattleServiceErrorAction)
    }

    /**
     * Every public call goes through here and gets exactly one answer, either right away on the
     * caller's thread or later on the main looper.
     */
    private fun <T> request(
        funcName: String,
        answer: Answer<T>?,
        decode: (String, ByteArray?) -> T,
        check: Int = 0,
        connected: Boolean = true,
        send: (Long, String) -> Int,
    ) {
        val call = Pending(funcName, answer, decode)
        // Start is tracked before any check, so every call records a start followed by one success
        // or failure.
        track { BattleTracker.trackStart(funcName, call.sessionId) }
        val init = TapTapOnlineBattle.ensureInit()
        val cid = clientID
        // Precedence is init failure, then connection state, then the method's own check. Example:
        // leaveRoom before connect answers ERROR_UNAUTHORIZED.
        val code = when {
            init != 0 -> init
            connected && cid == null -> TapOnlineBattleConstant.ERROR_UNAUTHORIZED
            !connected && cid != null -> TapOnlineBattleConstant.ERROR_ALREADY_CONNECTED
            else -> check
        }
        if (code != 0) return call.fail(errorOf(code))
        val reqID = reqIDs.incrementAndGet()
        // Stored before send so a result that arrives at once still finds its entry.
        pending[reqID] = call
        val rc = try {
            send(reqID, cid ?: "")
        } catch (e: Throwable) {
            logError("$funcName 调用失败", e)
            TapOnlineBattleConstant.ERROR_UNKNOWN
        }
        // A nonzero return or a throw fails the call. The remove check keeps a result that already
        // claimed the entry from causing a second answer.
        if (rc != 0 && pending.remove(reqID) != null) call.fail(errorOf(rc))
    }

    private fun finish(reqID: Long, clientID: String, success: Boolean, data: ByteArray?) {
        // Removal happens inside the posted runnable; unknown or already-answered reqIDs are
        // ignored.
        handler.post { pending.remove(reqID)?.finish(clientID, success, data) }
    }

    private inline fun <reified T> push(
        clientID: String,
        data: ByteArray,
        crossinline action: (T) -> (TapOnlineBattleCallback) -> Unit,
    ) {
        handler.post {
            // clientID is compared when the runnable runs, so pushes queued before a disconnect
            // are dropped afterwards.
            if (clientID != this.clientID) return@post
            val notification = try {
                decode<T>(data)
            } catch (e: Exception) {
                // An unparseable push is logged and no callback runs.
                return@post logError("推送解析失败", e)
            }
            callbacks.forEach(action(notification))
        }
    }

    /**
     * Defaults to ERROR_UNAUTHORIZED when no server error is given.
     */
    private fun dropConnection(error: ErrorResponse = errorOf(TapOnlineBattleConstant.ERROR_UNAUTHORIZED)) {
        clientID = null
        // remove returning null skips entries a concurrent result has already taken.
        for (reqID in pending.keys) pending.remove(reqID)?.fail(error)
    }

    /**
     * null data throws at data!!, which the callers' exception handlers turn into ERROR_UNKNOWN.
     */
    private inline fun <reified T> decode(data: ByteArray?): T = json.decodeFromString(data!!.decodeToString())

    private inline fun <reified T> encode(value: T): ByteArray = json.encodeToString(value).toByteArray()

    private fun errorOf(data: ByteArray?): ErrorResponse = try {
        decode(data)
    } catch (e: Exception) {
        errorOf(TapOnlineBattleConstant.ERROR_UNKNOWN)
    }

    /**
     * A code missing from ErrorCode gets a fallback text: "初始化失败" for ERROR_INIT_INTERNAL_FAILED
     * and "参数不合法" for any other.
     */
    private fun errorOf(code: Int) = ErrorResponse(code, ErrorCode.entries.find { it.code == code }?.description
        ?: if (code == TapOnlineBattleConstant.ERROR_INIT_INTERNAL_FAILED) "初始化失败" else "参数不合法")

    /**
     * Adapts a no-argument onSuccess into an Answer whose Unit result is ignored.
     */
    private fun done(ok: () -> Unit, fail: (ErrorResponse) -> Unit) = Answer<Unit>({ ok() }, fail)

    /**
     * Turns a limit check into 0 (pass) or ERROR_INVALID_PARAMS.
     */
    private fun limits(ok: Boolean) = if (ok) 0 else TapOnlineBattleConstant.ERROR_INVALID_PARAMS

    private fun String.size() = toByteArray().size

    private fun playerOk(properties: String) = properties.size() <= SizeLimit.PLAYER_CUSTOM_PROPERTIES_MAX_BYTES

    /**
     * The player count must lie in MIN..MAX inclusive. Name, type, each match key and value, and
     * custom properties are bounded in UTF-8 bytes, and match params also by count.
     */
    private fun roomOk(room: RoomConfig, player: PlayerConfig) =
        room.maxPlayerCount in RoomLimit.MIN_PLAYER_COUNT..RoomLimit.MAX_PLAYER_COUNT &&
            room.name.size() <= SizeLimit.ROOM_NAME_MAX_BYTES && room.type.size() <= SizeLimit.ROOM_TYPE_MAX_BYTES &&
            room.matchParams.size <= SizeLimit.MATCH_PARAMS_MAX_COUNT &&
            room.matchParams.all { (k, v) -> k.size() <= SizeLimit.MATCH_PARAM_KEY_MAX_BYTES && v.size() <= SizeLimit.MATCH_PARAM_VALUE_MAX_BYTES } &&
            room.customProperties.size() <= SizeLimit.ROOM_CUSTOM_PROPERTIES_MAX_BYTES && playerOk(player.customProperties)

    /** Tracking never fails a call. */
    private inline fun track(block: () -> Unit) {
        // Any Throwable, not just Exception, is caught and logged here.
        try {
            block()
        } catch (e: Throwable) {
            logError("BattleTracker 失败", e)
        }
    }
}
