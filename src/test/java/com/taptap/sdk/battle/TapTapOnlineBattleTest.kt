/*
 * Checks the online-battle API end to end against BattleServer, which each test drives directly to
 * act as the other players and to raise events. setUp finalizes BattleSDK, resets the server's
 * timing fields, initialises and logs in the SDK, and registers one callback that turns each push
 * into a short string in pushes. Each request goes through answer(), which hands a fresh Got to
 * the call, settles the server and main looper, and insists on exactly one reply; code() narrows
 * that reply to an error code. Tests then compare the reply, the server's room state or the latest
 * pushes.
 */
package com.taptap.sdk.battle

import android.app.Activity
import android.os.Looper
import com.taptap.sdk.battle.internal.BattleManager.JoinReq
import com.taptap.sdk.battle.internal.BattleManager.MessageReq
import com.taptap.sdk.battle.internal.BattleSDK
import com.taptap.sdk.battle.model.CreateRoomConfig
import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.battle.model.FrameData
import com.taptap.sdk.battle.model.FrameSyncInfo
import com.taptap.sdk.battle.model.MatchRoomConfig
import com.taptap.sdk.battle.model.PlayerConfig
import com.taptap.sdk.battle.model.PlayerInfo
import com.taptap.sdk.battle.model.RoomConfig
import com.taptap.sdk.battle.model.RoomInfo
import com.taptap.sdk.battle.model.RoomListData
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote
import com.taptap.sdk.onlinebattle.server.BattleServer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The deprecated TapTapBattle facade is called on purpose in deprecatedFacadeDelegates.
 */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class TapTapOnlineBattleTest {

    /** Every listener shape at once: records each answer. */
    class Got : ConnectListener, DisconnectListener, CreateRoomListener, MatchRoomListener, GetRoomListListener,
        JoinRoomListener, LeaveRoomListener, UpdatePlayerCustomStatusListener, UpdatePlayerCustomPropertiesListener,
        UpdateRoomPropertiesListener, StartFrameSyncListener, SendFrameInputListener, StopFrameSyncListener,
        KickRoomPlayerListener, SendCustomMessageListener {
        /**
         * Replies in arrival order, as "ok", a player id, a RoomInfo, a RoomListData or an
         * ErrorResponse; answer() fails unless exactly one arrives.
         */
        val answers = mutableListOf<Any>()
        override fun onSuccess() { answers += "ok" }
        override fun onSuccess(playerId: String) { answers += playerId }
        override fun onSuccess(roomInfo: RoomInfo) { answers += roomInfo }
        override fun onSuccess(data: RoomListData) { answers += data }
        override fun onFailure(error: ErrorResponse) { answers += error }
    }

    /**
     * Filled only by callback and never cleared; JUnit builds a new test instance for each test,
     * so the list starts empty in every test.
     */
    private val pushes = mutableListOf<String>()
    private val callback = object : TapOnlineBattleCallback {
        override fun onDisconnected(code: Int, msg: String) { pushes += "disconnected $code" }
        override fun onPlayerEntered(roomId: String, playerInfo: PlayerInfo) { pushes += "entered ${playerInfo.id}" }
        override fun onPlayerLeft(roomId: String, roomOwnerId: String, playerId: String) { pushes += "left $playerId owner $roomOwnerId" }
        override fun onPlayerOffline(roomId: String, roomOwnerId: String, playerId: String) { pushes += "offline $playerId" }
        override fun onPlayerCustomStatusChanged(playerId: String, status: Int) { pushes += "status $playerId $status" }
        override fun onPlayerCustomPropertiesChanged(playerId: String, properties: String) { pushes += "props $playerId $properties" }
        override fun onRoomPropertiesChanged(id: String, name: String, customProperties: String) { pushes += "room $name $customProperties" }
        override fun onPlayerKicked(roomId: String, playerId: String) { pushes += "kicked $playerId" }
        override fun onCustomMessageReceived(playerId: String, msg: String) { pushes += "message $playerId $msg" }
        override fun onFrameSyncStarted(frameSyncInfo: FrameSyncInfo) { pushes += "started ${frameSyncInfo.frameSyncId}" }
        override fun onFrameSyncStopped(roomId: String, frameSyncId: Int, reason: Int) { pushes += "stopped $reason" }
        override fun onFrameReceived(frameData: FrameData) { pushes += "frame ${frameData.frameId} ${frameData.inputs.map { it.data }}" }
        override fun onBattleServiceError() { pushes += "serviceError" }
    }

    @Before
    fun setUp() {
        // Runs before anything is initialised, so a connection or room left in BattleSDK by the
        // previous test is finalized first.
        BattleSDK.finalize()
        BattleServer.tickMillis = 0
        // frameSync sets this to 0 to force a stop, so it is put back here before every test.
        BattleServer.maxDurationMillis = 60_000
        TapTapSdk.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions("client", "token", 0))
        TapTapLogin.loginWithScopes(Robolectric.buildActivity(Activity::class.java).get(), arrayOf("public_profile"),
            TapTapCallback<TapTapAccount> { })
        TapTapOnlineBattle.registerOnlineBattleCallback(callback)
    }

    /**
     * Two rounds so that work the first main-looper drain hands back to the server is also synced
     * and its replies delivered.
     */
    private fun settle() = repeat(2) {
        BattleServer.sync()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the job, waits for the server and returns the job's only answer. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> answer(job: (Got) -> Unit): T {
        val got = Got()
        job(got)
        settle()
        // The reply list is the failure message, so a missing or doubled reply shows what did
        // arrive.
        assertEquals(got.answers.toString(), 1, got.answers.size)
        // The cast is unchecked; a reply of another type surfaces as a ClassCastException where
        // the caller uses it as T.
        return got.answers[0] as T
    }

    private fun code(job: (Got) -> Unit) = answer<ErrorResponse>(job).code

    private inline fun <reified T> bytes(value: T) = Json.encodeToString(value).toByteArray()

    private fun connect(): String = answer { TapTapOnlineBattle.connect(it) }

    /**
     * A room of type farm, the type getRoomList filters on, named "r" as roomAndPlayerProperties
     * confirms, with props as its custom properties.
     */
    private fun create(props: String = ""): RoomInfo =
        answer { TapTapOnlineBattle.createRoom(CreateRoomConfig(RoomConfig(4, "farm", mapOf(), "r", props), PlayerConfig()), it) }

    /** A second player, connected in the server stand-in, joins the room: its clientID and player id. */
    private fun otherJoins(roomId: String, kid: String = "other"): Pair<String, String> {
        val client = BattleServer.connectPlayer(kid)
        BattleServer.joinRoom(0, client, bytes(JoinReq(roomId, PlayerConfig())))
        settle()
        // Relies on the joiner being appended last to the room's player list; returns the client
        // handle for later server calls and the player id that pushes name.
        return client to BattleServer.rooms().single { it.id == roomId }.players.last().id
    }

    @Test
    fun connectAndDisconnect() {
        assertTrue(connect().isNotEmpty())
        assertEquals("ok", answer { TapTapOnlineBattle.disconnect(it) })
        // After disconnect a room call fails with 13, the same code errorPaths expects before any
        // connect.
        assertEquals(13, code { TapTapOnlineBattle.leaveRoom(it) })
    }

    @Test
    fun createRoom() {
        val me = connect()
        val room = create(props = "level=3")
        assertEquals(listOf(me), room.players.map { it.id })
        // The creator becomes owner, and the custom properties passed to create come back
        // unchanged.
        assertEquals(me to "level=3", room.ownerId to room.customProperties)
    }

    @Test
    fun matchRoomJoinsAnOpenRoomOfTheSameType() {
        val other = BattleServer.connectPlayer("other")
        BattleServer.createRoom(0, other, bytes(CreateRoomConfig(RoomConfig(2, "farm"), PlayerConfig())))
        settle()
        connect()
        // Same type and a free seat (max 2, one player), so matching joins the server-made room
        // instead of creating one; rooms().single() confirms no second room exists.
        val room = answer<RoomInfo> { TapTapOnlineBattle.matchRoom(MatchRoomConfig(RoomConfig(2, "farm"), PlayerConfig()), it) }
        assertEquals(BattleServer.rooms().single().id, room.id)
        assertEquals(2, room.players.size)
    }

    @Test
    fun getRoomListPages() {
        repeat(3) { BattleServer.createRoom(0, BattleServer.connectPlayer("p$it"), bytes(CreateRoomConfig(RoomConfig(2, "farm"), PlayerConfig()))) }
        connect()
        // Paging example: three farm rooms with limit 2 give 2 rooms and hasMore; from
        // first.offset the remaining room comes back with hasMore false.
        val first = answer<RoomListData> { TapTapOnlineBattle.getRoomList("farm", 0, 2, it) }
        assertEquals(2 to true, first.rooms.size to first.hasMore)
        val second = answer<RoomListData> { TapTapOnlineBattle.getRoomList("farm", first.offset, 2, it) }
        assertEquals(1 to false, second.rooms.size to second.hasMore)
        // A type with no rooms answers an empty list, not an error.
        assertEquals(0, answer<RoomListData> { TapTapOnlineBattle.getRoomList("other", 0, 2, it) }.rooms.size)
    }

    @Test
    fun joinRoom() {
        val other = BattleServer.connectPlayer("other")
        BattleServer.createRoom(0, other, bytes(CreateRoomConfig(RoomConfig(2, "farm"), PlayerConfig())))
        settle()
        val me = connect()
        val room = answer<RoomInfo> { TapTapOnlineBattle.joinRoom(BattleServer.rooms().single().id, PlayerConfig(5, "hat"), it) }
        // The joiner is appended last, and the values given in PlayerConfig(5, "hat") reappear in
        // its PlayerInfo.
        assertEquals(PlayerInfo(me, 1, 5, "hat"), room.players.last())
    }

    @Test
    fun leaveRoomHandsTheRoomOver() {
        connect()
        val room = create()
        val (_, other) = otherJoins(room.id)
        assertEquals("ok", answer { TapTapOnlineBattle.leaveRoom(it) })
        // The owner leaves while another player remains, so the room survives with that player as
        // owner.
        assertEquals(other, BattleServer.rooms().single().ownerId)
    }

    @Test
    fun kickRemovesThePlayer() {
        connect()
        val room = create()
        val (_, other) = otherJoins(room.id)
        assertEquals("ok", answer { TapTapOnlineBattle.kickRoomPlayer(other, it) })
        assertEquals(1, BattleServer.rooms().single().players.size)
        // The push about the kicked player also reaches this client's callback.
        assertEquals("kicked $other", pushes.last())
    }

    @Test
    fun roomAndPlayerProperties() {
        val me = connect()
        val room = create(props = "a")
        val (client, other) = otherJoins(room.id)
        // An empty name leaves the room name as it was: it stays "r" below while the custom
        // properties become "b".
        assertEquals("ok", answer { TapTapOnlineBattle.updateRoomProperties("", "b", it) })
        assertEquals("ok", answer { TapTapOnlineBattle.updatePlayerCustomProperties("hat", it) })
        val now = BattleServer.rooms().single()
        assertEquals(listOf("r", "b", "hat"), listOf(now.name, now.customProperties, now.players.first { it.id == me }.customProperties))
        BattleServer.updatePlayerCustomProperties(0, client, "boots")
        settle()
        // Another player's property change arrives as a push naming that player.
        assertEquals("props $other boots", pushes.last())
    }

    @Test
    fun customStatus() {
        val me = connect()
        val (client, other) = otherJoins(create().id)
        assertEquals("ok", answer { TapTapOnlineBattle.updatePlayerCustomStatus(7, it) })
        assertEquals(7, BattleServer.rooms().single().players.first { it.id == me }.customStatus)
        BattleServer.updatePlayerCustomStatus(0, client, 3)
        settle()
        // The other player's status update is pushed to this client with its player id and value.
        assertEquals("status $other 3", pushes.last())
    }

    @Test
    fun customMessages() {
        connect()
        val (client, other) = otherJoins(create().id)
        assertEquals("ok", answer { TapTapOnlineBattle.sendCustomMessage("hi", 1, listOf(other), it) })
        // An unknown receiver id is refused with code 30.
        assertEquals(30, code { TapTapOnlineBattle.sendCustomMessage("hi", 1, listOf("nobody"), it) })
        // The server-side player sends with an empty receiver list, and the message still reaches
        // this client.
        BattleServer.sendCustomMessage(0, client, bytes(MessageReq("hello", 0, listOf())))
        settle()
        assertEquals("message $other hello", pushes.last())
    }

    @Test
    fun frameSync() {
        connect()
        val (client, _) = otherJoins(create().id)
        assertEquals("ok", answer { TapTapOnlineBattle.startFrameSync(it) })
        assertEquals("ok", answer { TapTapOnlineBattle.sendFrameInput("jump", it) })
        BattleServer.sendFrameInput(0, client, "dig".toByteArray())
        // The first tick packs both queued inputs into frame 1 in sending order; the second tick
        // has no input, so frame 2 is empty.
        BattleServer.tick()
        BattleServer.tick()
        settle()
        assertEquals("ok", answer { TapTapOnlineBattle.stopFrameSync(it) })
        assertEquals(listOf("started 1", "frame 1 [jump, dig]", "frame 2 []", "stopped 0"), pushes.takeLast(4))
        // Once frame sync has stopped, input is refused with 25.
        assertEquals(25, code { TapTapOnlineBattle.sendFrameInput("late", it) })
        assertEquals("ok", answer { TapTapOnlineBattle.startFrameSync(it) })
        // With no time allowed, the next tick ends the sync on its own, reported with reason 1
        // where the requested stop gave 0.
        BattleServer.maxDurationMillis = 0
        BattleServer.tick()
        settle()
        assertEquals("stopped 1", pushes.last())
    }

    @Test
    fun randomGeneratorsRepeatPerSeed() {
        val a = TapTapOnlineBattle.NewRandomNumberGenerator(42)
        val b = TapTapOnlineBattle.NewRandomNumberGenerator(42)
        val drawsA = List(5) { a.randomInt() }
        assertEquals(drawsA, List(5) { b.randomInt() })
        val c = TapTapOnlineBattle.NewRandomNumberGenerator(7)
        assertNotEquals(drawsA, List(5) { c.randomInt() })
        a.free()
        a.close()
        // A closed generator answers 0 rather than throwing.
        assertEquals(0, a.randomInt())
        val old = BattleRandomGenerator(TapOnlineBattleRemote.newRandomNumberGenerator(42))
        // use closes the generator after free has already run; the next line checks the state this
        // leaves.
        old.use { it.free() }
        assertEquals(-1L, old.objID)                                // freed once: the handle is gone
    }

    @Test
    fun versionAndLogLevel() {
        assertTrue(TapTapOnlineBattle.getVersion().isNotEmpty())
        TapTapOnlineBattle.setLogLevel(2, true)
        connect()
        // Log level 2 with the true flag makes connect write lines mentioning connect to sdk.log
        // in the cache directory.
        assertTrue(TapTapKit.context.cacheDir.resolve("sdk.log").readText().contains("connect"))
        TapTapOnlineBattle.setLogLevel(3, true)
    }

    @Test
    fun deprecatedFacadeDelegates() {
        val got = Got()
        TapTapBattle.connect(got)
        settle()
        TapTapBattle.createRoom(CreateRoomConfig(), got)
        settle()
        TapTapBattle.getRoomList(listener = got)
        settle()
        // answers[2] is the third reply, the room list, which holds only the room created just
        // before.
        assertEquals(1, (got.answers[2] as RoomListData).rooms.size)
        assertEquals(TapTapOnlineBattle.getVersion(), TapTapBattle.getVersion())
    }

    @Test
    fun serverPushesReachRegisteredCallbacks() {
        val me = connect()
        val room = create()
        val (client, other) = otherJoins(room.id)
        BattleServer.leaveRoom(0, client)
        val (client2, other2) = otherJoins(room.id, "other2")
        BattleServer.drop(client2, 6, "gone")
        BattleServer.serviceError(BattleServer.clientOf(me))
        BattleServer.drop(BattleServer.clientOf(me), 6, "gone")
        settle()
        // Whole-list comparison: joining, leaving, going offline, the service error and this
        // client's own drop each push once, and nothing else was pushed since setUp.
        val expected = listOf("entered $other", "left $other owner $me", "entered $other2", "offline $other2", "serviceError", "disconnected 6")
        assertEquals(expected, pushes)
        TapTapOnlineBattle.unRegisterOnlineBattleCallback(callback)
        connect()
        BattleServer.serviceError(BattleServer.clientOf(me))
        settle()
        // After unregistering, a fresh service error adds nothing.
        assertEquals(expected, pushes)
    }

    @Test
    fun errorPaths() {
        TapTapKit.context = null
        // With no context, connect fails with 101.
        assertEquals(101, code { TapTapOnlineBattle.connect(it) })
        TapTapKit.context = RuntimeEnvironment.getApplication()
        assertEquals(13, code { TapTapOnlineBattle.createRoom(CreateRoomConfig(), it) })
        connect()
        // A second connect while already connected fails with 14.
        assertEquals(14, code { TapTapOnlineBattle.connect(it) })
        // Properties of 2049 characters and a maximum player count of 21 are both refused with -1.
        assertEquals(-1, code { TapTapOnlineBattle.updatePlayerCustomProperties("x".repeat(2049), it) })
        assertEquals(-1, code { TapTapOnlineBattle.createRoom(CreateRoomConfig(RoomConfig(maxPlayerCount = 21)), it) })
        assertEquals(24, code { TapTapOnlineBattle.joinRoom("room-none", PlayerConfig(), it) })
        val room = create()
        val (_, other) = otherJoins(room.id)
        // A null listener is accepted; the settle inside the next answer call processes the leave,
        // after which ownership has passed to the other player.
        TapTapOnlineBattle.leaveRoom(null)
        answer<RoomInfo> { TapTapOnlineBattle.joinRoom(room.id, PlayerConfig(), it) }
        // Having rejoined as a non-owner, this client may not kick and gets 22.
        assertEquals(22, code { TapTapOnlineBattle.kickRoomPlayer(other, it) })
        BattleServer.shutdown()
        // After shutdown, requests fail with 13, as when not connected.
        assertEquals(13, code { TapTapOnlineBattle.leaveRoom(it) })
    }

    @Test
    fun loggingOutDropsTheConnection() {
        connect()
        TapTapLogin.logout()
        // Logging out ends the battle connection, so a room request fails as if never connected.
        assertEquals(13, code { TapTapOnlineBattle.createRoom(CreateRoomConfig(), it) })
    }
}
