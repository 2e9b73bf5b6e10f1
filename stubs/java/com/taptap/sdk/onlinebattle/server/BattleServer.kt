// Stand-in for the battle server behind the native library onlinebattle_sdk (neither is served). The JNI
// shim stubs/native/onlinebattle_sdk.c forwards each external of TapOnlineBattleRemote to the static
// method here with the same name and descriptor (finalize -> shutdown). A request returns at once: 0
// accepted, -1 malformed, 13 unknown client; each accepted one is answered once, later, on the server's
// worker thread through TapOnlineBattleRemote's callbacks, as are the pushes. Frame sync: a ticker per
// room every tickMillis (0: only tick() steps frames) stops with reason 1 after maxDurationMillis; at
// most MAX_INPUTS_PER_FRAME inputs per player and frame (else 29). Generators: a 32-bit LCG per handle,
// state = state * 1664525 + 1013904223 starting at the seed, each draw = state ushr 1.
package com.taptap.sdk.onlinebattle.server

import com.taptap.sdk.battle.internal.BattleManager.CustomMessageNotification
import com.taptap.sdk.battle.internal.BattleManager.EnterRoomNotification
import com.taptap.sdk.battle.internal.BattleManager.FrameSyncStopNotification
import com.taptap.sdk.battle.internal.BattleManager.JoinReq
import com.taptap.sdk.battle.internal.BattleManager.LeaveRoomNotification
import com.taptap.sdk.battle.internal.BattleManager.MessageReq
import com.taptap.sdk.battle.internal.BattleManager.PlayerCustomPropertiesNotification
import com.taptap.sdk.battle.internal.BattleManager.PlayerCustomStatusNotification
import com.taptap.sdk.battle.internal.BattleManager.RoomListReq
import com.taptap.sdk.battle.internal.BattleManager.RoomPlayerKickedNotification
import com.taptap.sdk.battle.internal.BattleManager.RoomPropertiesNotification
import com.taptap.sdk.battle.internal.BattleManager.RoomPropsReq
import com.taptap.sdk.battle.internal.BattleManager.SignInResult
import com.taptap.sdk.battle.model.BattleConstants.BattleLimit
import com.taptap.sdk.battle.model.BattleConstants.BattleStopReason
import com.taptap.sdk.battle.model.BattleConstants.MessageReceiverType
import com.taptap.sdk.battle.model.BattleConstants.PlayerStatus
import com.taptap.sdk.battle.model.BattleConstants.RoomLimit
import com.taptap.sdk.battle.model.BattleConstants.RoomStatus
import com.taptap.sdk.battle.model.BattleConstants.SizeLimit
import com.taptap.sdk.battle.model.CreateRoomConfig
import com.taptap.sdk.battle.model.ErrorCode
import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.battle.model.FrameData
import com.taptap.sdk.battle.model.FrameInput
import com.taptap.sdk.battle.model.FrameSyncInfo
import com.taptap.sdk.battle.model.PlayerConfig
import com.taptap.sdk.battle.model.PlayerInfo
import com.taptap.sdk.battle.model.RoomBasicInfo
import com.taptap.sdk.battle.model.RoomConfig
import com.taptap.sdk.battle.model.RoomInfo
import com.taptap.sdk.battle.model.RoomListData
import com.taptap.sdk.battle.model.SignInRequest
import com.taptap.sdk.battle.model.TapOnlineBattleConstant.ERROR_ALREADY_IN_ROOM
import com.taptap.sdk.battle.model.TapOnlineBattleConstant.ERROR_FRAME_INPUT_COUNT_LIMIT_EXCEEDED
import com.taptap.sdk.battle.model.TapOnlineBattleConstant.ERROR_FRAME_INPUT_SIZE_LIMIT_EXCEEDED
import com.taptap.sdk.battle.model.TapOnlineBattleConstant.ERROR_FRAME_SYNC_ALREADY_STARTED
import com.taptap.sdk.battle.model.TapOnlineBattleConstant.ERROR_FRAME_SYNC_NOT_STARTED
import com.taptap.sdk.battle.model.TapOnlineBattleConstant.ERROR_INVALID_AUTHORIZATION
import com.taptap.sdk.battle.model.TapOnlineBattleConstant.ERROR_INVALID_PARAMS
import com.taptap.sdk.battle.model.TapOnlineBattleConstant.ERROR_INVALID_REQUEST
import com.taptap.sdk.battle.model.TapOnlineBattleConstant.ERROR_NOT_IN_ROOM
import com.taptap.sdk.battle.model.TapOnlineBattleConstant.ERROR_NOT_ROOM_OWNER
import com.taptap.sdk.battle.model.TapOnlineBattleConstant.ERROR_PLAYER_NOT_FOUND
import com.taptap.sdk.battle.model.TapOnlineBattleConstant.ERROR_ROOM_FULL
import com.taptap.sdk.battle.model.TapOnlineBattleConstant.ERROR_ROOM_NOT_EXIST
import com.taptap.sdk.battle.model.TapOnlineBattleConstant.ERROR_UNAUTHORIZED
import com.taptap.sdk.battle.model.isInProgress
import com.taptap.sdk.battle.model.isNotStarted
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote as Remote
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object BattleServer {
    const val MAX_INPUTS_PER_FRAME = 8

    @JvmField @Volatile
    var tickMillis = 66L

    @JvmField @Volatile
    var maxDurationMillis = BattleLimit.MAX_DURATION_MINUTES * 60_000L

    private class Fail(val code: Int) : Exception()

    private class Client(val id: String, val playerId: String) {
        var room: Room? = null
        var status = 0
        var props = ""
        fun info() = PlayerInfo(playerId, PlayerStatus.ONLINE, status, props)
    }

    private class Room(val id: String, val cfg: RoomConfig, var owner: Client) {
        var name = cfg.name
        var props = cfg.customProperties
        var status = RoomStatus.NOT_STARTED
        val members = mutableListOf<Client>()
        var syncId = 0
        var frame = 0
        var startedAt = 0L
        val inputs = mutableListOf<FrameInput>()
        var ticker: ScheduledFuture<*>? = null
        fun info() = RoomInfo(id, name, cfg.type, owner.playerId, props, cfg.maxPlayerCount, members.map { it.info() }, status)
        fun others(c: Client) = members.filter { it !== c }
    }

    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "battle-server").apply { isDaemon = true } }
    private val json = TapJson.json
    private val ids = AtomicLong()
    private val clients = ConcurrentHashMap<String, Client>()
    private val players = ConcurrentHashMap<String, String>()
    private val rooms = LinkedHashMap<String, Room>()
    private val generators = ConcurrentHashMap<Long, IntArray>()

    @Volatile
    private var logLevel = 3

    /**
     * The version string is fixed in this stub, while the native library reports the version it
     * was built as.
     */
    @JvmStatic
    fun version() = "1.0.0-standin"

    /**
     * The commit string is also fixed here, rather than being the native library's own build
     * commit.
     */
    @JvmStatic
    fun gitCommit() = "5ad0c0de0000000000000000"

    @JvmStatic
    fun setLogLevel(level: Int, toConsole: Int) {
        logLevel = if (toConsole == 1) level else Int.MAX_VALUE
    }

    @JvmStatic
    fun initialize(jsonConfig: String): Int = try {
        logLevel = json.parseToJsonElement(jsonConfig).jsonObject["logLevel"]?.jsonPrimitive?.int ?: logLevel
        0
    } catch (e: Exception) {
        -1
    }

    /** Remote.finalize: drops every client, room and generator. */
    @JvmStatic
    fun shutdown() = onWorker {
        rooms.values.forEach { it.ticker?.cancel(false) }
        rooms.clear()
        clients.clear()
        generators.clear()
    }

    /**
     * This stub signs in any token whose kid and key are both non-empty, without checking the
     * token with a service as the real battle service does. The player id depends only on the kid,
     * so reconnecting with the same kid gives back the same player.
     */
    @JvmStatic
    fun connect(reqID: Long, jsonConfig: String): Int {
        val req = parse<SignInRequest>(jsonConfig.toByteArray()) ?: return ERROR_INVALID_PARAMS
        worker.execute {
            log("connect")
            val token = req.accessToken
            if (token.kid.isEmpty() || token.key.isEmpty()) return@execute Remote.connectCallback(reqID, "", false, error(ERROR_INVALID_AUTHORIZATION))
            val c = newClient(token.kid)
            Remote.connectCallback(reqID, c.id, true, encode(SignInResult(c.playerId)))
        }
        return 0
    }

    @JvmStatic
    fun disconnect(reqID: Long, clientID: String): Int {
        val c = clients.remove(clientID) ?: return ERROR_UNAUTHORIZED
        worker.execute {
            goOffline(c)
            Remote.disconnectCallback(reqID, clientID)
        }
        return 0
    }

    @JvmStatic
    fun createRoom(reqID: Long, clientID: String, data: ByteArray): Int {
        val req = parse<CreateRoomConfig>(data) ?: return ERROR_INVALID_PARAMS
        return job(reqID, clientID, Remote::createRoomCallback) { c -> encode(create(c, req.roomConfig, req.playerConfig).info()) }
    }

    @JvmStatic
    fun matchRoom(reqID: Long, clientID: String, data: ByteArray): Int {
        val req = parse<CreateRoomConfig>(data) ?: return ERROR_INVALID_PARAMS
        val cfg = req.roomConfig
        return job(reqID, clientID, Remote::matchRoomCallback) { c ->
            val room = rooms.values.firstOrNull {
                it.status.isNotStarted() && it.members.size < it.cfg.maxPlayerCount &&
                    it.cfg.type == cfg.type && it.cfg.matchParams == cfg.matchParams
            }
            encode(if (room == null) create(c, cfg, req.playerConfig).info() else enter(c, room, req.playerConfig))
        }
    }

    @JvmStatic
    fun getRoomList(reqID: Long, clientID: String, data: ByteArray): Int {
        val req = parse<RoomListReq>(data) ?: return ERROR_INVALID_PARAMS
        return job(reqID, clientID, Remote::getRoomListCallback) {
            need(req.offset >= 0 && req.limit in 1..RoomLimit.MAX_ROOM_LIST_LIMIT, ERROR_INVALID_REQUEST)
            val all = rooms.values.filter { req.roomType.isEmpty() || it.cfg.type == req.roomType }
            val page = all.drop(req.offset).take(req.limit)
            val next = req.offset + page.size
            encode(RoomListData(page.map { RoomBasicInfo(it.id, it.name, it.cfg.type, it.props, it.cfg.maxPlayerCount, it.members.size) }, next, next < all.size))
        }
    }

    @JvmStatic
    fun joinRoom(reqID: Long, clientID: String, data: ByteArray): Int {
        val req = parse<JoinReq>(data) ?: return ERROR_INVALID_PARAMS
        return job(reqID, clientID, Remote::joinRoomCallback) { c ->
            need(c.room == null, ERROR_ALREADY_IN_ROOM)
            val room = rooms[req.roomId] ?: throw Fail(ERROR_ROOM_NOT_EXIST)
            need(room.members.size < room.cfg.maxPlayerCount, ERROR_ROOM_FULL)
            need(req.playerConfig.customProperties.size() <= SizeLimit.PLAYER_CUSTOM_PROPERTIES_MAX_BYTES, ERROR_INVALID_REQUEST)
            encode(enter(c, room, req.playerConfig))
        }
    }

    @JvmStatic
    fun leaveRoom(reqID: Long, clientID: String) = job(reqID, clientID, Remote::leaveRoomCallback) { c ->
        val room = roomOf(c)
        leave(c, room)
        push(room.members, LeaveRoomNotification(room.id, room.owner.playerId, c.playerId), Remote::leaveRoomNotificationCallback)
        null
    }

    @JvmStatic
    fun updatePlayerCustomStatus(reqID: Long, clientID: String, status: Int) =
        job(reqID, clientID, Remote::updatePlayerCustomStatusCallback) { c ->
            val room = roomOf(c)
            c.status = status
            push(room.others(c), PlayerCustomStatusNotification(c.playerId, status), Remote::playerCustomStatusNotificationCallback)
            null
        }

    @JvmStatic
    fun updatePlayerCustomProperties(reqID: Long, clientID: String, properties: String) =
        job(reqID, clientID, Remote::updatePlayerCustomPropertiesCallback) { c ->
            val room = roomOf(c)
            need(properties.size() <= SizeLimit.PLAYER_CUSTOM_PROPERTIES_MAX_BYTES, ERROR_INVALID_REQUEST)
            c.props = properties
            push(room.others(c), PlayerCustomPropertiesNotification(c.playerId, properties), Remote::playerCustomPropertiesNotificationCallback)
            null
        }

    @JvmStatic
    fun updateRoomProperties(reqID: Long, clientID: String, data: ByteArray): Int {
        val req = parse<RoomPropsReq>(data) ?: return ERROR_INVALID_PARAMS
        return job(reqID, clientID, Remote::updateRoomPropertiesCallback) { c ->
            val room = ownRoom(c)
            need((req.name ?: "").size() <= SizeLimit.ROOM_NAME_MAX_BYTES &&
                (req.customProperties ?: "").size() <= SizeLimit.ROOM_CUSTOM_PROPERTIES_MAX_BYTES, ERROR_INVALID_REQUEST)
            req.name?.let { room.name = it }
            req.customProperties?.let { room.props = it }
            push(room.others(c), RoomPropertiesNotification(room.id, req.name, req.customProperties), Remote::roomPropertiesNotificationCallback)
            null
        }
    }

    @JvmStatic
    fun kickRoomPlayer(reqID: Long, clientID: String, playerID: String) = job(reqID, clientID, Remote::kickRoomPlayerCallback) { c ->
        val room = ownRoom(c)
        need(playerID != c.playerId, ERROR_INVALID_REQUEST)
        val target = room.members.find { it.playerId == playerID } ?: throw Fail(ERROR_PLAYER_NOT_FOUND)
        push(room.members, RoomPlayerKickedNotification(room.id, playerID), Remote::roomPlayerKickedNotificationCallback)
        leave(target, room)
        null
    }

    @JvmStatic
    fun sendCustomMessage(reqID: Long, clientID: String, data: ByteArray): Int {
        val req = parse<MessageReq>(data) ?: return ERROR_INVALID_PARAMS
        return job(reqID, clientID, Remote::sendCustomMessageCallback) { c ->
            val room = roomOf(c)
            need(req.msg.size() <= SizeLimit.CUSTOM_MESSAGE_MAX_BYTES && req.type in MessageReceiverType.ALL_EXCEPT_SENDER..MessageReceiverType.SPECIFIC_PLAYERS &&
                req.receivers.size <= SizeLimit.MESSAGE_RECEIVERS_MAX_COUNT, ERROR_INVALID_REQUEST)
            val to = if (req.type == MessageReceiverType.ALL_EXCEPT_SENDER) room.others(c) else req.receivers.map { id -> room.members.find { it.playerId == id } ?: throw Fail(ERROR_PLAYER_NOT_FOUND) }
            push(to, CustomMessageNotification(c.playerId, req.msg), Remote::customMessageNotificationCallback)
            null
        }
    }

    @JvmStatic
    fun startFrameSync(reqID: Long, clientID: String) = job(reqID, clientID, Remote::startFrameSyncCallback) { c ->
        val room = ownRoom(c)
        need(!room.status.isInProgress(), ERROR_FRAME_SYNC_ALREADY_STARTED)
        room.status = RoomStatus.IN_PROGRESS
        room.syncId++
        room.frame = 0
        room.inputs.clear()
        room.startedAt = System.currentTimeMillis()
        push(room.members, FrameSyncInfo(room.id, room.syncId, Random.nextInt(1, Int.MAX_VALUE)), Remote::frameSyncStartNotificationCallback)
        val period = tickMillis
        if (period > 0) room.ticker = worker.scheduleAtFixedRate({ tick(room) }, period, period, TimeUnit.MILLISECONDS)
        null
    }

    @JvmStatic
    fun sendFrameInput(reqID: Long, clientID: String, data: ByteArray) = job(reqID, clientID, Remote::sendFrameInputCallback) { c ->
        val room = roomOf(c)
        need(room.status.isInProgress(), ERROR_FRAME_SYNC_NOT_STARTED)
        need(data.size <= SizeLimit.BATTLE_INPUT_MAX_BYTES, ERROR_FRAME_INPUT_SIZE_LIMIT_EXCEEDED)
        need(room.inputs.count { it.playerId == c.playerId } < MAX_INPUTS_PER_FRAME, ERROR_FRAME_INPUT_COUNT_LIMIT_EXCEEDED)
        room.inputs += FrameInput(c.playerId, data.decodeToString())
        null
    }

    @JvmStatic
    fun stopFrameSync(reqID: Long, clientID: String) = job(reqID, clientID, Remote::stopFrameSyncCallback) { c ->
        val room = ownRoom(c)
        need(room.status.isInProgress(), ERROR_FRAME_SYNC_NOT_STARTED)
        stop(room, BattleStopReason.OWNER_STOPPED)
        null
    }

    @JvmStatic
    fun newRandomNumberGenerator(seed: Int): Long = ids.incrementAndGet().also { generators[it] = intArrayOf(seed) }

    @JvmStatic
    fun freeRandomNumberGenerator(objID: Long) {
        generators.remove(objID)
    }

    @JvmStatic
    fun randomInt(objID: Long): Int {
        val state = generators[objID] ?: return 0
        synchronized(state) {
            state[0] = state[0] * 1664525 + 1013904223
            return state[0] ushr 1
        }
    }

    // Test hooks: a second player in the same JVM, dropped connections, service errors, frame steps.

    /** Connects a player with this key id and returns its clientID. */
    @JvmStatic
    fun connectPlayer(kid: String): String = onWorker { newClient(kid).id }

    /** The clientID of a connected player. */
    @JvmStatic
    fun clientOf(playerId: String): String = clients.values.first { it.playerId == playerId }.id

    /** The connection drops: the room's others see the player offline, the client gets disconnect {code, msg}. */
    @JvmStatic
    fun drop(clientID: String, code: Int, msg: String) = onWorker {
        clients.remove(clientID)?.let { goOffline(it) }
        Remote.disconnectNotificationCallback(clientID, encode(ErrorResponse(code, msg)))
    }

    @JvmStatic
    fun serviceError(clientID: String) = onWorker { Remote.battleServiceErrorCallback(clientID, "{}".toByteArray()) }

    /** One frame for every room in frame sync. */
    @JvmStatic
    fun tick() = onWorker { rooms.values.toList().forEach { tick(it) } }

    /** Waits until every request sent so far is answered. */
    @JvmStatic
    fun sync() = onWorker { }

    @JvmStatic
    fun rooms(): List<RoomInfo> = onWorker { rooms.values.map { it.info() } }

    private fun newClient(kid: String) =
        Client("client-${ids.incrementAndGet()}", players.getOrPut(kid) { "player-${players.size + 1}" }).also { clients[it.id] = it }

    private fun <T> onWorker(block: () -> T): T = worker.submit(block).get()

    private fun job(reqID: Long, clientID: String, reply: (Long, String, Boolean, ByteArray) -> Unit, work: (Client) -> ByteArray?): Int {
        val c = clients[clientID] ?: return ERROR_UNAUTHORIZED
        worker.execute {
            log("request from $clientID")
            val result = try {
                work(c)
            } catch (f: Fail) {
                return@execute reply(reqID, clientID, false, error(f.code))
            }
            reply(reqID, clientID, true, result ?: ByteArray(0))
        }
        return 0
    }

    private fun create(c: Client, cfg: RoomConfig, player: PlayerConfig): Room {
        need(c.room == null, ERROR_ALREADY_IN_ROOM)
        need(cfg.maxPlayerCount in RoomLimit.MIN_PLAYER_COUNT..RoomLimit.MAX_PLAYER_COUNT && cfg.name.size() <= SizeLimit.ROOM_NAME_MAX_BYTES &&
            cfg.type.size() <= SizeLimit.ROOM_TYPE_MAX_BYTES && cfg.matchParams.size <= SizeLimit.MATCH_PARAMS_MAX_COUNT &&
            cfg.matchParams.all { (k, v) -> k.size() <= SizeLimit.MATCH_PARAM_KEY_MAX_BYTES && v.size() <= SizeLimit.MATCH_PARAM_VALUE_MAX_BYTES } &&
            cfg.customProperties.size() <= SizeLimit.ROOM_CUSTOM_PROPERTIES_MAX_BYTES &&
            player.customProperties.size() <= SizeLimit.PLAYER_CUSTOM_PROPERTIES_MAX_BYTES, ERROR_INVALID_REQUEST)
        val room = Room("room-${ids.incrementAndGet()}", cfg, c)
        rooms[room.id] = room
        enter(c, room, player)
        return room
    }

    private fun enter(c: Client, room: Room, player: PlayerConfig): RoomInfo {
        need(c.room == null, ERROR_ALREADY_IN_ROOM)
        c.status = player.customStatus
        c.props = player.customProperties
        c.room = room
        room.members += c
        push(room.others(c), EnterRoomNotification(room.id, c.info()), Remote::enterRoomNotificationCallback)
        return room.info()
    }

    /** Removes the player; the longest-present one takes over an owner's room, an empty room goes. */
    private fun leave(c: Client, room: Room) {
        room.members.remove(c)
        c.room = null
        if (room.members.isEmpty()) {
            room.ticker?.cancel(false)
            rooms.remove(room.id)
        } else if (room.owner === c) {
            room.owner = room.members.first()
        }
    }

    private fun goOffline(c: Client) {
        val room = c.room ?: return
        leave(c, room)
        push(room.members, LeaveRoomNotification(room.id, room.owner.playerId, c.playerId), Remote::playerOfflineNotificationCallback)
    }

    private fun tick(room: Room) {
        if (!room.status.isInProgress()) return
        if (System.currentTimeMillis() - room.startedAt >= maxDurationMillis) return stop(room, BattleStopReason.TIMEOUT)
        push(room.members, FrameData(++room.frame, room.inputs.toList()), Remote::frameSyncCallback)
        room.inputs.clear()
    }

    private fun stop(room: Room, reason: Int) {
        room.ticker?.cancel(false)
        room.ticker = null
        room.status = RoomStatus.ENDED
        push(room.members, FrameSyncStopNotification(room.id, room.syncId, reason), Remote::frameSyncStopNotificationCallback)
    }

    private fun roomOf(c: Client) = c.room ?: throw Fail(ERROR_NOT_IN_ROOM)

    private fun ownRoom(c: Client) = roomOf(c).also { need(it.owner === c, ERROR_NOT_ROOM_OWNER) }

    private fun need(ok: Boolean, code: Int) {
        if (!ok) throw Fail(code)
    }

    private inline fun <reified T> push(to: List<Client>, payload: T, send: (String, ByteArray) -> Unit) {
        val data = encode(payload)
        to.forEach { send(it.id, data) }
    }

    private fun log(message: String) {
        if (logLevel <= 2) Remote.log(2, "BattleServer.kt", "Battle", message)
    }

    private fun String.size() = toByteArray().size

    private fun error(code: Int) = encode(ErrorResponse(code, ErrorCode.entries.find { it.code == code }?.description ?: "error $code"))

    private inline fun <reified T> encode(value: T) = json.encodeToString(value).toByteArray()

    private inline fun <reified T> parse(data: ByteArray): T? = try {
        json.decodeFromString<T>(data.decodeToString())
    } catch (e: Exception) {
        null
    }
}
