/*
 * Bridges host method calls to the online battle SDK and turns SDK results and room pushes into
 * JSON. call dispatches on the method name and checks arguments. It then starts one asynchronous
 * SDK request and returns at once; that request's listener later resolves or rejects the same
 * Call. SDK errors go through fail as a message plus a code string, while exceptions thrown while
 * building a reply become BATTLE_CRASH rejections. Room push callbacks are registered on the first
 * connect and re-emitted through the host under names with a battle_ prefix. roomConfig,
 * playerConfig and the byte-limit check are shared by the create, match, join and property update
 * paths.
 */
package cn.solrivik.game.godot;

import com.taptap.sdk.battle.ConnectListener;
import com.taptap.sdk.battle.CreateRoomListener;
import com.taptap.sdk.battle.DisconnectListener;
import com.taptap.sdk.battle.GetRoomListListener;
import com.taptap.sdk.battle.JoinRoomListener;
import com.taptap.sdk.battle.KickRoomPlayerListener;
import com.taptap.sdk.battle.LeaveRoomListener;
import com.taptap.sdk.battle.MatchRoomListener;
import com.taptap.sdk.battle.SendCustomMessageListener;
import com.taptap.sdk.battle.TapOnlineBattleCallback;
import com.taptap.sdk.battle.TapTapOnlineBattle;
import com.taptap.sdk.battle.UpdatePlayerCustomPropertiesListener;
import com.taptap.sdk.battle.UpdateRoomPropertiesListener;
import com.taptap.sdk.battle.model.BattleConstants;
import com.taptap.sdk.battle.model.CreateRoomConfig;
import com.taptap.sdk.battle.model.ErrorResponse;
import com.taptap.sdk.battle.model.FrameData;
import com.taptap.sdk.battle.model.FrameSyncInfo;
import com.taptap.sdk.battle.model.MatchRoomConfig;
import com.taptap.sdk.battle.model.PlayerConfig;
import com.taptap.sdk.battle.model.PlayerInfo;
import com.taptap.sdk.battle.model.RoomBasicInfo;
import com.taptap.sdk.battle.model.RoomConfig;
import com.taptap.sdk.battle.model.RoomInfo;
import com.taptap.sdk.battle.model.RoomListData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Online battle (match/room) bridge. */
final class BattleModule extends Module {
    /**
     * Upper bound, in UTF-8 bytes, applied to property strings and custom messages before anything
     * is sent.
     */
    private static final int MAX_BYTES = 2048;
    /**
     * Guards ensureCallback; it is set before registration is attempted, so registration is tried
     * at most once per module instance, even if that attempt throws.
     */
    private boolean registered = false;

    @Override String name() { return "SolrivikBattle"; }

    /**
     * Prefixes every push event name, so "roomProps" reaches the host as "battle_roomProps".
     */
    private void emitBattle(String event, JSONObject data) { host.emit("battle_" + event, data); }

    /**
     * A null response gives message "unknown" and code "-1"; a response with no message keeps its
     * numeric code but still uses "unknown". The code always travels as a string.
     */
    private static void fail(final Call call, final ErrorResponse resp) {
        String msg = (resp != null && resp.getMsg() != null) ? String.valueOf(resp.getMsg()) : "unknown";
        String code = String.valueOf(resp == null ? -1 : resp.getCode());
        call.reject(msg, code);
    }

    /**
     * A null player yields an empty object instead of throwing, so one null entry does not abort a
     * whole room. "online" is a boolean comparison against ONLINE, not the raw status value.
     */
    private static JSONObject playerJson(PlayerInfo player) throws Exception {
        JSONObject data = new JSONObject();
        if (player == null) return data;
        data.put("", player.getId());
        data.put("online", player.getStatus() == BattleConstants.PlayerStatus.ONLINE);
        // 自定义状态与属性，**不是**在线状态。
        data.put("status", player.getCustomStatus());
        data.put("props", player.getCustomProperties());
        return data;
    }

    /**
     * Builds the full room object used by the create, match and join replies. Each player goes
     * through playerJson, and a null player list still produces an empty "players" array rather
     * than a missing key.
     */
    private static JSONObject roomJson(RoomInfo room) throws Exception {
        JSONObject data = new JSONObject();
        if (room == null) return data;
        data.put("", room.getId());
        data.put("name", room.getName());
        data.put("type", room.getType());
        data.put("ownerId", room.getOwnerId());
        data.put("props", room.getCustomProperties());
        data.put("max", room.getMaxPlayerCount());
        JSONArray players = new JSONArray();
        if (room.getPlayers() != null) {
            for (PlayerInfo player : room.getPlayers()) players.put(playerJson(player));
        }
        data.put("players", players);
        return data;
    }

    /**
     * Measures encoded length, not character count: 700 Chinese characters are 2100 UTF-8 bytes
     * and are rejected, while 2048 ASCII characters pass. Null counts as within the limit.
     */
    private static boolean tooLong(String text) {
        return text != null && text.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES;
    }

    /** Register room-push callback exactly once. */
    private void ensureCallback() {
        if (registered) return;
        registered = true;
        // Each handler copies the SDK arguments into a fresh JSON object and emits it. Every
        // handler that puts fields catches any Throwable from building or emitting, so a failure
        // drops only that one event. onBattleServiceError needs no guard because it emits an empty
        // object.
        TapTapOnlineBattle.registerOnlineBattleCallback(new TapOnlineBattleCallback() {
            @Override public void onDisconnected(int code, String msg) {
                try { JSONObject data = new JSONObject(); data.put("code", code); data.put("msg", msg); emitBattle("disconnected", data); } catch (Throwable ignored) {}
            }
            @Override public void onBattleServiceError() {
                emitBattle("serviceError", new JSONObject());
            }
            @Override public void onRoomPropertiesChanged(String roomId, String name, String props) {
                try { JSONObject data = new JSONObject(); data.put("roomId", roomId); data.put("name", name); data.put("props", props); emitBattle("roomProps", data); } catch (Throwable ignored) {}
            }
            @Override public void onPlayerCustomPropertiesChanged(String playerId, String props) {
                try { JSONObject data = new JSONObject(); data.put("playerId", playerId); data.put("props", props); emitBattle("playerProps", data); } catch (Throwable ignored) {}
            }
            @Override public void onPlayerCustomStatusChanged(String playerId, int status) {
                try { JSONObject data = new JSONObject(); data.put("playerId", playerId); data.put("status", status); emitBattle("playerStatus", data); } catch (Throwable ignored) {}
            }
            @Override public void onPlayerOffline(String roomId, String ownerId, String playerId) {
                try { JSONObject data = new JSONObject(); data.put("roomId", roomId); data.put("ownerId", ownerId); data.put("playerId", playerId); emitBattle("playerOffline", data); } catch (Throwable ignored) {}
            }
            @Override public void onPlayerLeft(String roomId, String ownerId, String playerId) {
                try { JSONObject data = new JSONObject(); data.put("roomId", roomId); data.put("ownerId", ownerId); data.put("playerId", playerId); emitBattle("playerLeft", data); } catch (Throwable ignored) {}
            }
            @Override public void onPlayerEntered(String roomId, PlayerInfo playerInfo) {
                // The entered player goes through playerJson, so this payload matches one entry of
                // a room's "players" array.
                try { JSONObject data = new JSONObject(); data.put("roomId", roomId); data.put("player", playerJson(playerInfo)); emitBattle("playerEntered", data); } catch (Throwable ignored) {}
            }
            @Override public void onCustomMessageReceived(String playerId, String message) {
                // The sender id is emitted as "from" and the text as "msg", the same key that
                // "send" reads.
                try { JSONObject data = new JSONObject(); data.put("from", playerId); data.put("msg", message); emitBattle("message", data); } catch (Throwable ignored) {}
            }
            @Override public void onPlayerKicked(String roomId, String playerId) {
                try { JSONObject data = new JSONObject(); data.put("roomId", roomId); data.put("playerId", playerId); emitBattle("playerKicked", data); } catch (Throwable ignored) {}
            }
            // 帧同步事件留空，仅为实现接口。
            @Override public void onFrameReceived(FrameData data) {}
            @Override public void onFrameSyncStarted(FrameSyncInfo info) {}
            @Override public void onFrameSyncStopped(String roomId, int code, int frame) {}
        });
    }

    /**
     * Absent keys give two players, type "farm", and "" for the name and room properties; the map
     * argument is always a new empty HashMap. getInt also accepts numeric strings for "max".
     */
    private RoomConfig roomConfig(Call call) {
        return new RoomConfig(call.getInt("max", 2), call.getString("type", "farm"),
                new HashMap<>(), call.getString("name", ""), call.getString("roomProps", ""));
    }

    /**
     * Player settings shared by create, match and join: custom status defaults to 0, and "props"
     * defaults to "".
     */
    private PlayerConfig playerConfig(Call call) {
        return new PlayerConfig(call.getInt("status", 0), call.getString("props", ""));
    }

    @Override
    void call(final String method, final Call call) {
        // The outer catch turns any synchronous throw from argument reading or an SDK call into
        // BATTLE_CRASH. Because Call answers only once, it cannot replace a reply that a listener
        // has already sent.
        try {
            switch (method) {
                case "connect": {
                    // Push callbacks are registered before the connect request is made; later
                    // connects skip registration.
                    ensureCallback();
                    TapTapOnlineBattle.connect(new ConnectListener() {
                        @Override public void onSuccess(String playerId) {
                            // Only the JSON put can throw here; if it does, the caller gets
                            // BATTLE_CRASH instead of never hearing back.
                            try {
                                JSONObject data = new JSONObject();
                                data.put("playerId", playerId);
                                call.resolve(data);
                            } catch (Throwable t) { call.reject(t + "", "BATTLE_CRASH"); }
                        }
                        @Override public void onFailure(ErrorResponse e) { fail(call, e); }
                    });
                    return;
                }
                case "disconnect": {
                    TapTapOnlineBattle.disconnect(new DisconnectListener() {
                        @Override public void onSuccess() { call.resolve(); }
                        @Override public void onFailure(ErrorResponse e) { fail(call, e); }
                    });
                    return;
                }
                case "createRoom": {
                    // Both room and player properties are checked before any SDK work, so an
                    // oversized value is rejected with BATTLE_ARGUMENT and nothing is sent.
                    if (tooLong(call.getString("roomProps")) || tooLong(call.getString("props"))) { call.reject("属性超过 2048 字节", "BATTLE_ARGUMENT"); return; }
                    TapTapOnlineBattle.createRoom(new CreateRoomConfig(roomConfig(call), playerConfig(call)), new CreateRoomListener() {
                        @Override public void onSuccess(RoomInfo room) {
                            try { call.resolve(roomJson(room)); } catch (Throwable t) { call.reject(t + "", "BATTLE_CRASH"); }
                        }
                        @Override public void onFailure(ErrorResponse e) { fail(call, e); }
                    });
                    return;
                }
                case "matchRoom": {
                    if (tooLong(call.getString("roomProps")) || tooLong(call.getString("props"))) { call.reject("属性超过 2048 字节", "BATTLE_ARGUMENT"); return; }
                    // Same validation and configs as createRoom; only the SDK request and listener
                    // type differ.
                    TapTapOnlineBattle.matchRoom(new MatchRoomConfig(roomConfig(call), playerConfig(call)), new MatchRoomListener() {
                        @Override public void onSuccess(RoomInfo room) {
                            try { call.resolve(roomJson(room)); } catch (Throwable t) { call.reject(t + "", "BATTLE_CRASH"); }
                        }
                        @Override public void onFailure(ErrorResponse e) { fail(call, e); }
                    });
                    return;
                }
                case "getRoomList": {
                    // The page size is capped at 20: a limit of 50 becomes 20, while smaller
                    // values, including zero or negatives, pass unchanged. Type defaults to "farm"
                    // as in roomConfig, and offset defaults to 0.
                    TapTapOnlineBattle.getRoomList(call.getString("type", "farm"),
                            call.getInt("offset", 0), Math.min(20, call.getInt("limit", 20)), new GetRoomListListener() {
                        @Override public void onSuccess(RoomListData list) {
                            try {
                                JSONArray arr = new JSONArray();
                                // These entries are RoomBasicInfo, so they carry a "count" of
                                // current players in place of an owner and a player list.
                                if (list != null && list.getRooms() != null) for (RoomBasicInfo room : list.getRooms()) {
                                    JSONObject data = new JSONObject();
                                    data.put("", room.getId());
                                    data.put("name", room.getName());
                                    data.put("type", room.getType());
                                    data.put("props", room.getCustomProperties());
                                    data.put("max", room.getMaxPlayerCount());
                                    data.put("count", room.getPlayerCount());
                                    arr.put(data);
                                }
                                JSONObject out = new JSONObject();
                                out.put("rooms", arr);
                                // With a null list the reply keeps its shape: an empty rooms
                                // array, offset 0 and hasMore false.
                                out.put("offset", list == null ? 0 : list.getOffset());
                                out.put("hasMore", list != null && list.getHasMore());
                                call.resolve(out);
                            } catch (Throwable t) { call.reject(t + "", "BATTLE_CRASH"); }
                        }
                        @Override public void onFailure(ErrorResponse e) { fail(call, e); }
                    });
                    return;
                }
                case "joinRoom": {
                    String roomId = call.getString("roomId");
                    // The room id is checked first. Joining sends only player settings, so only
                    // "props" is measured.
                    if (roomId == null || roomId.isEmpty()) { call.reject("", "BATTLE_ARGUMENT"); return; }
                    if (tooLong(call.getString("props"))) { call.reject("属性超过 2048 字节", "BATTLE_ARGUMENT"); return; }
                    TapTapOnlineBattle.joinRoom(roomId, playerConfig(call), new JoinRoomListener() {
                        @Override public void onSuccess(RoomInfo room) {
                            try { call.resolve(roomJson(room)); } catch (Throwable t) { call.reject(t + "", "BATTLE_CRASH"); }
                        }
                        @Override public void onFailure(ErrorResponse e) { fail(call, e); }
                    });
                    return;
                }
                case "leaveRoom": {
                    TapTapOnlineBattle.leaveRoom(new LeaveRoomListener() {
                        @Override public void onSuccess() { call.resolve(); }
                        @Override public void onFailure(ErrorResponse e) { fail(call, e); }
                    });
                    return;
                }
                case "kick": {
                    String playerId = call.getString("playerId");
                    // An absent or empty playerId is rejected locally; the SDK call takes no room
                    // id.
                    if (playerId == null || playerId.isEmpty()) { call.reject("playerId 为空", "BATTLE_ARGUMENT"); return; }
                    TapTapOnlineBattle.kickRoomPlayer(playerId, new KickRoomPlayerListener() {
                        @Override public void onSuccess() { call.resolve(); }
                        @Override public void onFailure(ErrorResponse e) { fail(call, e); }
                    });
                    return;
                }
                case "setRoomProps": {
                    // A missing "props" becomes "" and passes the length check, and the name also
                    // defaults to "".
                    String props = call.getString("props", "");
                    if (tooLong(props)) { call.reject("属性超过 2048 字节", "BATTLE_ARGUMENT"); return; }
                    TapTapOnlineBattle.updateRoomProperties(call.getString("name", ""), props, new UpdateRoomPropertiesListener() {
                        @Override public void onSuccess() { call.resolve(); }
                        @Override public void onFailure(ErrorResponse e) { fail(call, e); }
                    });
                    return;
                }
                case "setPlayerProps": {
                    String props = call.getString("props", "");
                    if (tooLong(props)) { call.reject("属性超过 2048 字节", "BATTLE_ARGUMENT"); return; }
                    TapTapOnlineBattle.updatePlayerCustomProperties(props, new UpdatePlayerCustomPropertiesListener() {
                        @Override public void onSuccess() { call.resolve(); }
                        @Override public void onFailure(ErrorResponse e) { fail(call, e); }
                    });
                    return;
                }
                case "send": {
                    // Unlike the property paths, a missing message is an error because this
                    // getString has no default; an empty string still passes.
                    String message = call.getString("msg");
                    if (message == null || tooLong(message)) { call.reject("消息为空或超过 2048 字节", "BATTLE_ARGUMENT"); return; }
                    List<String> targets = new ArrayList<>();
                    // Recipient ids come from an array; empty entries are dropped, so a missing
                    // array, or one holding only empty ids, leaves the list empty.
                    JSONArray arr = call.args.optJSONArray("");
                    if (arr != null) for (int i = 0; i < arr.length(); i++) { String target = arr.optString(i, ""); if (!target.isEmpty()) targets.add(target); }
                    // The second argument is 0 when no target remains and 1 otherwise; the list is
                    // passed in both cases.
                    TapTapOnlineBattle.sendCustomMessage(message, targets.isEmpty() ? 0 : 1, targets, new SendCustomMessageListener() {
                        @Override public void onSuccess() { call.resolve(); }
                        @Override public void onFailure(ErrorResponse e) { fail(call, e); }
                    });
                    return;
                }
                // Unknown method names are rejected with UNIMPLEMENTED, and the method name is the
                // message.
                default: call.reject("" + method, "UNIMPLEMENTED"); return;
            }
        } catch (Throwable t) { call.reject(t + "", "BATTLE_CRASH"); }
    }
}
