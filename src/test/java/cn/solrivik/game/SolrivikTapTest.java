/*
 * Runs the Solrivik modules through the Godot plugin in a Robolectric activity, first in normal
 * use and then through their refusals and failure codes. Every line Page reports goes into seen,
 * where saw finds events, started activities and page scripts by prefix. Calls are named
 * "Plugin.method". send queues one and returns its id, call fetches its answer, ok demands success
 * and returns data, and code demands failure and returns the error code. Paths that depend on time
 * move the app clock with advance, and SDK classes are primed through static hooks before the call
 * they affect.
 */
package cn.solrivik.game;

import static cn.solrivik.game.Page.SAVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.taptap.sdk.battle.internal.BattleSDK;
import com.taptap.sdk.cloudsave.TapTapCloudSave;
import com.taptap.sdk.core.TapTapLinkActivity;
import com.taptap.sdk.login.TapTapLogin;
import com.taptap.sdk.onlinebattle.server.BattleServer;
import com.taptap.sdk.relation.lite.internal.TapRelationLiteInternal;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.ads.z;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.relation.RelationServer;

/** The Godot plugin as the engine calls it: Page in Godot mode creates SolrivikTap from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class SolrivikTapTest {
    /**
     * Leaderboard id, used both as the key of the entry seeded in "tap_leaderboard" and as the id
     * in submit and load calls.
     */
    static final String BOARD = "n3wss9mgbir8t8voqn";
    /**
     * Every line Page reports, in order. saw searches it, and relation counts started messenger
     * activities in it.
     */
    private final List<String> seen = new ArrayList<>();
    private Page page;

    @Before
    public void start() {
        // DirichletSdk.reset runs before the Page is built, so the plugin starts against a freshly
        // reset ad SDK.
        DirichletSdk.reset();
        // The true flag builds the Page in Godot mode, and seen::add collects its reported lines.
        page = new Page(seen::add, true);
    }

    /**
     * Ends the plugin and what it started. RelationModule keeps its relation callbacks registered for the
     * life of the process: they are dropped here, or later tests would find them in the SDK.
     */
    @After
    public void end() throws Exception {
        page.destroy();
        for (String name : new String[]{"relationLiteCallbacks", "relationLiteInviteCallbacks"}) {
            // Both fields are private statics, so setAccessible is needed, and get(null) reads
            // them without an instance.
            Field f = TapRelationLiteInternal.class.getDeclaredField(name);
            f.setAccessible(true);
            ((List<?>) f.get(null)).clear();
        }
    }

    private String send(String path, String json) {
        // The path splits at its first dot. "SolrivikCloud.list" sends method list to plugin
        // SolrivikCloud, and ".status" sends status to a plugin with an empty name.
        int dot = path.indexOf('.');
        return page.send(path.substring(0, dot), path.substring(dot + 1), json);
    }

    private JSONObject call(String path, String json) {
        // answer returns the reply under that id, or null while the call is still pending, as the
        // vault and legacy tests check.
        return page.answer(send(path, json));
    }

    private JSONObject ok(String path, String json) throws Exception {
        JSONObject a = call(path, json);
        // The path and the whole answer form the failure message, so an unexpected refusal shows
        // its code.
        assertTrue(path + " " + a, a.getBoolean("success"));
        return a.getJSONObject("data");
    }

    private static String code(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("code");
    }

    private String code(String path, String json) throws Exception {
        return code(call(path, json));
    }

    private boolean saw(String line) {
        // Matching is by prefix, so an assertion names only the start of a line and ignores the
        // fields after it.
        return seen.stream().anyMatch(s -> s.startsWith(line));
    }

    private String login() throws Exception {
        // Cloud login is refused until privacy is accepted, so this helper accepts it first and
        // then returns the new account's openId.
        ok("SolrivikPlatform.acceptPrivacy", "{}");
        return ok("SolrivikCloud.login", "{}").getString("openId");
    }

    private File file(String name, byte[] content) throws Exception {
        // Files go to the activity's cache dir, the same place the vault tests pick paths from.
        File f = new File(page.activity.getCacheDir(), name);
        Files.write(f.toPath(), content);
        return f;
    }

    /** Runs the call with System.exit blocked; the exit status it asked for, or null. */
    private Integer exitOf(String path) {
        // Options are always {}. Success is asserted inside the block that exitOf runs with
        // System.exit blocked.
        return Page.exitOf(() -> assertTrue(call(path, "{}").optBoolean("success")));
    }

    /** The consent AdsModule reads from its own preferences file (nothing in the app writes it there). */
    private void adConsent() {
        page.activity.getSharedPreferences("", 0).edit().putBoolean("policy1177", true).putBoolean("consent1180", true).commit();
    }

    /** A rewarded show after ms of the app's time: its answer. */
    private JSONObject showReward(String json, long ms) {
        String id = send("SolrivikAds.showReward", json);
        // The app clock moves by ms after the show is requested, which is how the reward, skip and
        // timeout outcomes are reached. The answer is null if still pending.
        page.advance(ms);
        return page.answer(id);
    }

    // ── what each module does

    @Test
    public void dispatch() throws Exception {
        // An unknown plugin, an empty plugin name and an unknown method all answer UNIMPLEMENTED.
        // Options that are not JSON answer PLUGIN_ERROR, and an empty options string is accepted.
        assertEquals("UNIMPLEMENTED", code("SolrivikNone.x", "{}"));
        assertEquals("UNIMPLEMENTED", code(".status", "{}"));
        assertEquals("UNIMPLEMENTED", code("SolrivikCloud.nothing", "{}"));
        assertEquals("PLUGIN_ERROR", code("SolrivikPlatform.status", "{not json"));
        assertTrue(ok("SolrivikPlatform.status", "").has("platform"));
        // has is looked up by reflection on the plugin's runtime class. It is true for a
        // registered module name and false for one that is not.
        assertEquals(true, page.plugin.getClass().getMethod("has", String.class).invoke(page.plugin, "SolrivikVault"));
        assertEquals(false, page.plugin.getClass().getMethod("has", String.class).invoke(page.plugin, "SolrivikNone"));
        // pause and resume on the Page raise appState events with active false, then true.
        page.pause();
        page.resume();
        assertTrue(saw("event appState {\"active\":false}"));
        assertTrue(saw("event appState {\"active\":true}"));
        // importSave waits for a picker result. Destroying the page answers the waiting call with
        // ACTIVITY_CLOSED.
        String waiting = send("SolrivikVault.importSave", "{}");
        page.destroy();
        assertEquals("ACTIVITY_CLOSED", code(page.answer(waiting)));
    }

    @Test
    public void platform() throws Exception {
        assertFalse(ok("SolrivikPlatform.status", "{}").getBoolean("policyAccepted"));
        ok("SolrivikPlatform.acceptPrivacy", "{}");
        assertTrue(ok("SolrivikPlatform.status", "{}").getBoolean("policyAccepted"));
        JSONObject proof = ok("SolrivikPlatform.integrity", "{\"nonce\":\"n1\"}");
        assertEquals("cn.solrivik.game", proof.getString("pkg"));
        assertEquals(64, proof.getString("proof").length());
        // consent1177 is set true first, so the check below, which reads it with a default of
        // true, passes only once it is stored as false.
        page.activity.getSharedPreferences("ads", Context.MODE_PRIVATE).edit().putBoolean("consent1177", true).commit();
        assertEquals(Integer.valueOf(0), exitOf("SolrivikPlatform.revokeConsent"));
        assertFalse(page.activity.getSharedPreferences("ads", Context.MODE_PRIVATE).getBoolean("consent1177", true));
        assertTrue(page.activity.isFinishing());
        // exitGame also asks for exit status 0.
        assertEquals(Integer.valueOf(0), exitOf("SolrivikPlatform.exitGame"));
    }

    @Test
    public void cloud() throws Exception {
        assertEquals("CONSENT_REQUIRED", code("SolrivikCloud.login", "{}"));
        assertEquals("LOGIN_REQUIRED", code("SolrivikCloud.list", "{}"));
        String openId = login();
        // A login is reported to the page as an accountChanged event with loggedIn true, and a
        // logout with loggedIn false.
        assertTrue(saw("event accountChanged {\"loggedIn\":true"));
        JSONObject created = ok("SolrivikCloud.upload", new JSONObject().put("payload", SAVE).toString());
        JSONObject listed = ok("SolrivikCloud.list", "{}").getJSONArray("archives").getJSONObject(0);
        assertEquals(created.getString("uuid"), listed.getString("uuid"));
        // The archive's extra field is a JSON string whose owner is the openId of the account that
        // uploaded it.
        assertEquals(openId, new JSONObject(listed.getString("extra")).getString("owner"));
        // The upload answer is passed straight back as the download request.
        JSONObject down = ok("SolrivikCloud.download", created.toString());
        assertEquals(SAVE, down.getString("payload"));
        assertFalse(ok("SolrivikCloud.status", "{}").getBoolean("busy"));
        assertFalse(ok("SolrivikCloud.logout", "{}").getBoolean("loggedIn"));
        assertTrue(saw("event accountChanged {\"loggedIn\":false"));
    }

    @Test
    public void compliance() throws Exception {
        String openId = login();
        ok("SolrivikCompliance.start", new JSONObject().put("openId", openId).toString());
        // Starting compliance reports a complianceResult event with code 500 by the time start is
        // answered.
        assertTrue(saw("event complianceResult {\"code\":500"));
        // After 600,000 ms (600 s) of app time, the remaining time reads 3000 seconds.
        page.advance(600_000);
        assertEquals(3000, ok("SolrivikCompliance.getRemainingTime", "{}").getInt("seconds"));
        ok("SolrivikCompliance.exit", "{}");
        // exit is reported as a complianceResult with code 1000.
        assertTrue(saw("event complianceResult {\"code\":1000"));
    }

    @Test
    public void leaderboard() throws Exception {
        JSONObject others = new JSONObject();                        // 25 other players: the board spans two pages
        // Other players score 4, 8 and so on up to 100, in steps of 4, stored as one JSON object
        // keyed by player id under BOARD.
        for (int i = 1; i <= 25; i++) others.put("other-" + i, new JSONObject().put("score", i * 4).put("name", "p" + i));
        page.activity.getSharedPreferences("tap_leaderboard", Context.MODE_PRIVATE).edit().putString(BOARD, others.toString()).commit();
        ok("SolrivikPlatform.acceptPrivacy", "{}");
        // The leaderboard initializes once privacy is accepted, before any login.
        assertTrue(ok("SolrivikLeaderboard.initialize", "{}").getBoolean("initialized"));
        String openId = login();
        assertEquals(openId, ok("SolrivikLeaderboard.status", "{}").getString("openId"));
        String owner = "\"owner\":\"" + openId + "\"";
        // Scores of 90 and then 70 are submitted. The board keeps 90, so the later, lower score
        // does not replace the higher one.
        ok("SolrivikLeaderboard.submitScores", "{" + owner + ",\"items\":[{\"id\":\"" + BOARD + "\",\"score\":90}]}");
        ok("SolrivikLeaderboard.submitScores", "{" + owner + ",\"items\":[{\"id\":\"" + BOARD + "\",\"score\":70}]}");
        JSONObject board = ok("SolrivikLeaderboard.loadLeaderboardScores", "{" + owner + ",\"id\":\"" + BOARD + "\"}");
        JSONArray list = board.getJSONArray("list");
        // The 25 seeded players plus this one make 26 rows, ranked 1 to 26 without gaps.
        assertEquals(26, list.length());
        for (int i = 0; i < list.length(); i++) assertEquals(i + 1, list.getJSONObject(i).getLong("rank"));
        JSONObject row = list.getJSONObject(3);                       // after 100, 96 and 92
        assertEquals(90, row.getLong("score"));
        // The logged-in owner's row is flagged me, and the separate me object reports its rank as
        // 4.
        assertTrue(row.getBoolean("me"));
        assertEquals(4, board.getJSONObject("me").getLong("rank"));
    }

    @Test
    public void vault() throws Exception {
        // exportSave answers nothing until the CREATE_DOCUMENT picker returns.
        String id = send("SolrivikVault.exportSave", new JSONObject().put("name", "day3.json").put("payload", SAVE).toString());
        assertNull(page.answer(id));
        assertTrue(saw("system activity Intent { act=android.intent.action.CREATE_DOCUMENT"));
        File f = new File(page.activity.getCacheDir(), "day3.json");
        // pick supplies the chosen file. The export then writes the payload there and answers with
        // its size.
        page.pick(f.getPath());
        assertEquals(SAVE.length(), page.answer(id).getJSONObject("data").getInt("size"));
        assertEquals(SAVE, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        // Importing the same file returns its payload and a uri that ends with the file name.
        id = send("SolrivikVault.importSave", "{}");
        page.pick(f.getPath());
        JSONObject in = page.answer(id).getJSONObject("data");
        assertEquals(SAVE, in.getString("payload"));
        assertTrue(in.getString("uri").endsWith("day3.json"));
    }

    @Test
    public void photo() throws Exception {
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
        // The data URL carries a base64 PNG, and the answer reports the saved size, 70 here.
        JSONObject saved = ok("SolrivikPhoto.savePng", "{\"name\":\"farm.png\",\"data\":\"data:image/png;base64," + png + "\"}");
        assertEquals(70, saved.getInt("size"));
        // The MediaStore insert sets the display name and places the file under Pictures/猫田小日子.
        android.content.ContentValues values = shadowOf(page.activity.getContentResolver()).getInsertStatements()
                .get(0).getContentValues();
        assertEquals("farm.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("Pictures/猫田小日子", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // A later update sets IS_PENDING to 0, which makes the finished image visible to other
        // apps.
        assertEquals(0, (int) shadowOf(page.activity.getContentResolver()).getUpdateStatements().get(0)
                .getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));
    }

    @Test
    public void legacy() throws Exception {
        // Without an app_webview directory under the data dir, the read answers found false at
        // once.
        assertFalse(ok("SolrivikLegacy.readWebStorage", "{}").getBoolean("found"));
        new File(page.activity.getDataDir(), "app_webview").mkdirs();
        // Once that directory exists, the plugin asks the page to run a script and leaves the call
        // pending.
        String id = send("SolrivikLegacy.readWebStorage", "{}");
        assertNull(page.answer(id));
        assertTrue(saw("page asked to run: (function(){var o={};"));
        // The reply is a JSON string whose text is the object {"coins":"40"}, and the answer lists
        // its keys under items.
        page.reply("\"{\\\"coins\\\":\\\"40\\\"}\"");
        JSONObject read = page.answer(id).getJSONObject("data");
        assertEquals("40", read.getJSONObject("items").getString("coins"));
        assertFalse(read.getBoolean("suffix"));
    }

    /** The battle server stand-in has answered and pushed everything; its pushes have reached the plugin. */
    private void settle() {
        BattleServer.sync();
        page.pump(50);
    }

    @Test
    public void battle() throws Exception {
        // BattleSDK.INSTANCE is process-wide, and finalize is called on it before this test
        // connects.
        BattleSDK.INSTANCE.finalize();
        login();
        // connect answers with this player's id, and that player then owns the room it creates.
        String me = ok("SolrivikBattle.connect", "{}").getString("playerId");
        JSONObject room = ok("SolrivikBattle.createRoom", "{\"name\":\"小院\",\"max\":3,\"props\":\"hat\"}");
        assertEquals(me, room.getString("ownerId"));
        String other = BattleServer.connectPlayer("other");
        // A second player is connected and joined on the server side. The room id sits under the
        // empty key of the createRoom answer.
        BattleServer.joinRoom(0, other, ("{\"roomId\":\"" + room.getString("") + "\"}").getBytes(StandardCharsets.UTF_8));
        // settle lets the server's push about the new player reach the plugin before the event and
        // the room count are checked.
        settle();
        assertTrue(saw("event battle_playerEntered"));
        // After the join, the listed room counts two players.
        assertEquals(2, ok("SolrivikBattle.getRoomList", "{}").getJSONArray("rooms").getJSONObject(0).getInt("count"));
        ok("SolrivikBattle.setRoomProps", "{\"name\":\"大院\",\"props\":\"corn\"}");
        ok("SolrivikBattle.setPlayerProps", "{\"props\":\"cap\"}");
        ok("SolrivikBattle.send", "{\"msg\":\"hi\"}");
        // A message from the other player arrives as battle_message, with a from id starting with
        // player-.
        BattleServer.sendCustomMessage(0, other, "{\"msg\":\"hello\"}".getBytes(StandardCharsets.UTF_8));
        settle();
        assertTrue(saw("event battle_message {\"from\":\"player-"));
        // The other player's id is taken from the server's room, second in its player list.
        String otherId = BattleServer.rooms().get(0).getPlayers().get(1).getId();
        ok("SolrivikBattle.kick", "{\"playerId\":\"" + otherId + "\"}");
        settle();
        assertTrue(saw("event battle_playerKicked"));
        ok("SolrivikBattle.leaveRoom", "{}");
        // After leaving, matchRoom with max 2 places this player in a room. Rejoining that room
        // after leaving it again is refused with code 24.
        JSONObject matched = ok("SolrivikBattle.matchRoom", "{\"max\":2}");
        ok("SolrivikBattle.leaveRoom", "{}");
        assertEquals("24", code("SolrivikBattle.joinRoom", "{\"roomId\":\"" + matched.getString("") + "\"}"));
        ok("SolrivikBattle.disconnect", "{}");
    }

    @Test
    public void relation() throws Exception {
        // reset clears the relation server before the users for this test are added.
        RelationServer.INSTANCE.reset();
        String me = login();
        RelationServer.INSTANCE.addUser(me, "me");
        // Ana and Bo each follow the player and are followed back, and both then appear in the
        // friends list.
        for (String[] friend : new String[][]{{"open-ana", "Ana"}, {"open-bo", "Bo"}}) {
            RelationServer.INSTANCE.addUser(friend[0], friend[1]);
            RelationServer.INSTANCE.follow(me, friend[0]);
            RelationServer.INSTANCE.follow(friend[0], me);
        }
        // A page size of 1 puts each friend on a page of its own.
        RelationServer.INSTANCE.setPageSize(1);
        // friends before authorize is refused with NEED_SCOPE and is also reported as a
        // relation_result event with code 700002.
        assertEquals("NEED_SCOPE", code("SolrivikRelation.friends", "{}"));
        assertTrue(saw("event relation_result {\"code\":700002}"));
        ok("SolrivikRelation.authorize", "{}");
        JSONObject first = ok("SolrivikRelation.friends", "{}");
        assertEquals("Ana", first.getJSONArray("list").getJSONObject(0).getString("name"));
        // next is the cursor for the following page: "1" after Ana, and an empty string after Bo,
        // the last friend.
        assertEquals("1", first.getString("next"));
        JSONObject second = ok("SolrivikRelation.friends", new JSONObject().put("cursor", first.getString("next")).toString());
        assertEquals("Bo", second.getJSONArray("list").getJSONObject(0).getString("name"));
        assertEquals("", second.getString("next"));
        // Opening the link through TapTapLinkActivity delivers a team invite. The plugin reports
        // it as relation_teamInvite with the link's open_id and team_id and an empty unionId.
        Robolectric.buildActivity(TapTapLinkActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("tdsyour_taptap_client_id://invite_team?open_id=open-ana&team_id=team-7"))).setup();
        page.pump(20);
        assertTrue(saw("event relation_teamInvite {\"openId\":\"open-ana\",\"unionId\":\"\",\"teamId\":\"team-7\"}"));
        // inviteGame and inviteTeam each start the messenger activity, so two start lines are
        // seen.
        ok("SolrivikRelation.inviteGame", "{}");
        assertTrue(saw("activity com.taptap.sdk.relation.lite.internal.ui.portrait.PortraitMessengerActivity started"));
        ok("SolrivikRelation.inviteTeam", "{\"roomId\":\"team-1\"}");
        assertEquals(2, seen.stream().filter(s -> s.endsWith("PortraitMessengerActivity started")).count());
    }

    @Test
    public void achievement() throws Exception {
        // Before login the achievement module reports not ready.
        assertFalse(ok("SolrivikAchievement.status", "{}").getBoolean("ready"));
        login();
        assertTrue(ok("SolrivikAchievement.status", "{}").getBoolean("loggedIn"));
        // setToastEnable answers with the value it applied.
        assertFalse(ok("SolrivikAchievement.setToastEnable", "{\"enable\":false}").getBoolean("enable"));
        ok("SolrivikAchievement.unlock", "{\"id\":\"first_harvest\"}");
        page.pump(20);
        // An unlock is reported as achievementSuccess with code 1.
        assertTrue(saw("event achievementSuccess {\"code\":1,\"id\":\"first_harvest\""));
        ok("SolrivikAchievement.increment", "{\"id\":\"harvest\",\"steps\":2}");
        // Increments of 2 and 3 steps add up, and an achievementSuccess with code 2 reports
        // currentSteps 5.
        ok("SolrivikAchievement.increment", "{\"id\":\"harvest\",\"steps\":3}");
        page.pump(20);
        assertTrue(saw("event achievementSuccess {\"code\":2,\"id\":\"harvest\",\"name\":\"harvest\",\"type\":\"normal\",\"currentSteps\":5}"));
        ok("SolrivikAchievement.showAchievements", "{}");
        // showAchievements shows a toast listing each achievement's state, one per line.
        assertEquals("first_harvest: unlocked\nharvest: 5 steps", ShadowToast.getTextOfLatestToast());
    }

    // ── the rules and error paths behind it, by module

    @Test
    public void cloudRetriesOnlyDroppedReadsTwice() throws Exception {
        login();
        ok("SolrivikCloud.upload", new JSONObject().put("payload", SAVE).toString());
        // The next two cloud requests fail with code -1 and the third succeeds. list is retried,
        // so at 1000 ms it is still pending, and by 3500 ms it answers with the one archive.
        TapTapCloudSave.answerNextRequests(2, -1, "connection reset");
        String id = send("SolrivikCloud.list", "{}");
        page.advance(1000);
        assertNull(page.answers.get(id));
        page.advance(2500);
        assertEquals(1, page.answer(id).getJSONObject("data").getJSONArray("archives").length());
        // Three failures use up both retries, so list fails with CLOUD_-1 and a Chinese message
        // saying retries did not succeed.
        TapTapCloudSave.answerNextRequests(3, -1, "unexpected EOF");
        id = send("SolrivikCloud.list", "{}");
        page.advance(3500);
        assertEquals("CLOUD_-1", code(page.answer(id)));
        assertTrue(page.answer(id).toString().contains("重试后仍未成功"));
        // A 500 is not retried, so the single failure is the answer.
        TapTapCloudSave.answerNextRequests(1, 500, "server error");
        assertEquals("CLOUD_500", code("SolrivikCloud.list", "{}"));
        // An upload is not retried, even on -1.
        TapTapCloudSave.answerNextRequests(1, -1, "connection reset");
        assertEquals("CLOUD_-1", code("SolrivikCloud.upload", new JSONObject().put("payload", SAVE).toString()));
    }

    @Test
    public void cloudTimeoutKeepsTheSlotUntilTheSdkAnswers() throws Exception {
        login();
        // The next request is never answered. After 120,000 ms the call times out, yet the slot
        // stays busy, so download and logout are then refused with CLOUD_BUSY.
        TapTapCloudSave.answerNextRequests(1, 0, null);
        String id = send("SolrivikCloud.list", "{}");
        page.advance(120_000);
        assertEquals("CLOUD_TIMEOUT", code(page.answer(id)));
        assertTrue(ok("SolrivikCloud.status", "{}").getBoolean("busy"));
        assertEquals("CLOUD_BUSY", code("SolrivikCloud.download", "{\"uuid\":\"u\",\"fileId\":\"f\"}"));
        assertEquals("CLOUD_BUSY", code("SolrivikCloud.logout", "{}"));
    }

    @Test
    public void cloudDropsAReadWhenTheAccountChangesAndRefusesOversizedSaves() throws Exception {
        login();
        // The first list attempt fails with -1, and logout happens during the wait before the
        // retry, so the read answers ACCOUNT_CHANGED.
        TapTapCloudSave.answerNextRequests(1, -1, "stream truncated");
        String id = send("SolrivikCloud.list", "{}");
        page.advance(10);
        TapTapLogin.logout();
        page.advance(1000);
        assertEquals("ACCOUNT_CHANGED", code(page.answer(id)));
        login();
        // 10 × 1024 × 1024 + 1 = 10,485,761 characters, one past 10 MiB, is refused with
        // CLOUD_SIZE.
        char[] big = new char[10 * 1024 * 1024 + 1];
        Arrays.fill(big, 'x');
        assertEquals("CLOUD_SIZE", code("SolrivikCloud.upload", new JSONObject().put("payload", new String(big)).toString()));
    }

    @Test
    public void leaderboardChecksReadinessOwnerArgumentsAndItsBusySlot() throws Exception {
        String load = "{\"owner\":\"o\",\"id\":\"" + BOARD + "\"}";
        // Before login the leaderboard answers TAP_NOT_READY. After login, an owner that is not
        // the current openId answers ACCOUNT_CHANGED.
        assertEquals("TAP_NOT_READY", code("SolrivikLeaderboard.loadLeaderboardScores", load));
        String openId = login();
        assertEquals("ACCOUNT_CHANGED", code("SolrivikLeaderboard.loadLeaderboardScores", load));
        String owner = "{\"owner\":\"" + openId + "\",";
        String item = "{\"id\":\"" + BOARD + "\",\"score\":";
        // Each items list is refused: an empty list, a score given as a string, a negative score,
        // a fractional score, an id other than BOARD, and BOARD twice.
        for (String items : new String[]{"[]", "[" + item + "\"12\"}]", "[" + item + "-1}]", "[" + item + "1.5}]",
                "[{\"id\":\"other\",\"score\":1}]", "[" + item + "1}," + item + "2}]"}) {
            assertEquals(items, "RANK_ARGUMENT", code("SolrivikLeaderboard.submitScores", owner + "\"items\":" + items + "}"));
        }
        // A page field, a count of 51 and a count of 0 are each refused. The case itself is the
        // assertion message, so a failure names it.
        for (String args : new String[]{"\"page\":1", "\"count\":51", "\"count\":0"}) {
            assertEquals(args, "RANK_ARGUMENT",
                    code("SolrivikLeaderboard.loadLeaderboardScores", owner + "\"id\":\"" + BOARD + "\"," + args + "}"));
        }
        String submit = owner + "\"items\":[" + item + "5}]}";
        // The first submit is queued but not yet answered, so a second one finds the slot busy,
        // while the first still succeeds.
        String first = send("SolrivikLeaderboard.submitScores", submit);
        assertEquals("RANK_BUSY", code("SolrivikLeaderboard.submitScores", submit));
        assertTrue(page.answer(first).getBoolean("success"));
        ok("SolrivikCloud.logout", "{}");
        // After logout the submit is refused, and code 500102 comes back as the error code.
        assertEquals("500102", code("SolrivikLeaderboard.submitScores", submit));
    }

    @Test
    public void vaultServesOnePickerAtATimeAndChecksSizes() throws Exception {
        // The export waits on its picker, so another vault call made meanwhile is refused with
        // VAULT_BUSY.
        String first = send("SolrivikVault.exportSave", new JSONObject().put("payload", SAVE).toString());
        assertNull(page.answer(first));
        assertEquals("VAULT_BUSY", code("SolrivikVault.importSave", "{}"));
        // A null pick ends the waiting export as VAULT_CANCELLED.
        page.pick(null);
        assertEquals("VAULT_CANCELLED", code(page.answer(first)));
        // Exporting without a payload fails the size check.
        assertEquals("VAULT_SIZE", code("SolrivikVault.exportSave", "{}"));
        // Importing an empty file, or one of 10 × 1024 × 1024 + 1 bytes, is refused with
        // VAULT_SIZE.
        for (byte[] content : new byte[][]{new byte[0], new byte[10 * 1024 * 1024 + 1]}) {
            String id = send("SolrivikVault.importSave", "{}");
            page.pick(file("picked.json", content).getPath());
            assertEquals("VAULT_SIZE", code(page.answer(id)));
        }
        String id = send("SolrivikVault.importSave", "{}");
        // A path whose file was never written cannot be read, so the import answers VAULT_IO.
        page.pick(new File(page.activity.getCacheDir(), "gone.json").getPath());
        assertEquals("VAULT_IO", code(page.answer(id)));
    }

    @Test
    public void complianceAndPhotoCheckTheirArguments() throws Exception {
        // An openId of 161 characters is refused, and so is a start with no openId at all.
        char[] longId = new char[161];
        Arrays.fill(longId, 'a');
        assertEquals("COMPLIANCE_ARGUMENT", code("SolrivikCompliance.start", "{}"));
        assertEquals("COMPLIANCE_ARGUMENT", code("SolrivikCompliance.start", "{\"openId\":\"" + new String(longId) + "\"}"));
        // The name ../farm.png is refused as BAD_NAME.
        assertEquals("BAD_NAME", code("SolrivikPhoto.savePng", "{\"name\":\"../farm.png\",\"data\":\"\"}"));
        // Plain base64 without a data: prefix, and a data URL whose content does not decode, both
        // answer BAD_DATA.
        assertEquals("BAD_DATA", code("SolrivikPhoto.savePng", "{\"name\":\"farm.png\",\"data\":\"aGVsbG8gd29ybGQ=\"}"));
        assertEquals("BAD_DATA", code("SolrivikPhoto.savePng", "{\"name\":\"farm.png\",\"data\":\"data:,%%%\"}"));
    }

    @Test
    public void legacyReadTimesOutOrFailsOnAnUnreadableAnswer() throws Exception {
        new File(page.activity.getDataDir(), "app_webview").mkdirs();
        String id = send("SolrivikLegacy.readWebStorage", "{}");
        // The answer is read once while the call is still pending. After 15,000 ms of app time it
        // has become TIMEOUT.
        page.answer(id);
        page.advance(15_000);
        assertEquals("TIMEOUT", code(page.answer(id)));
        id = send("SolrivikLegacy.readWebStorage", "{}");
        page.answer(id);
        // A reply of null is not the string the read expects, so it answers PARSE.
        page.reply("null");
        assertEquals("PARSE", code(page.answer(id)));
    }

    @Test
    public void achievementsNeedInitLoginAndArguments() throws Exception {
        // Both calls are refused with TAP_NOT_READY before login.
        assertEquals("TAP_NOT_READY", code("SolrivikAchievement.unlock", "{\"id\":\"a\"}"));
        assertEquals("TAP_NOT_READY", code("SolrivikAchievement.setToastEnable", "{}"));
        login();
        // A blank id, and an increment without steps, are refused as ACH_ARGUMENT.
        assertEquals("ACH_ARGUMENT", code("SolrivikAchievement.unlock", "{\"id\":\"  \"}"));
        assertEquals("ACH_ARGUMENT", code("SolrivikAchievement.increment", "{\"id\":\"a\"}"));
        ok("SolrivikCloud.logout", "{}");
        // After logout showAchievements needs a login, yet setToastEnable still answers and
        // reports enable true when the options give none.
        assertEquals("LOGIN_REQUIRED", code("SolrivikAchievement.showAchievements", "{}"));
        assertTrue(ok("SolrivikAchievement.setToastEnable", "{}").getBoolean("enable"));
    }

    @Test
    public void battleChecksSizesAndIdsBeforeTheServer() throws Exception {
        BattleSDK.INSTANCE.finalize();
        login();
        // leaveRoom before connect is refused with code 13, and after connect but outside any room
        // with code 20.
        assertEquals("13", code("SolrivikBattle.leaveRoom", "{}"));
        ok("SolrivikBattle.connect", "{}");
        char[] props = new char[683];                            // 2049 UTF-8 bytes
        Arrays.fill(props, '农');
        // Both props and msg carry the oversized string, so each method meets it in whichever
        // field it reads.
        String tooLong = new JSONObject().put("props", new String(props)).put("msg", new String(props)).toString();
        for (String method : new String[]{"createRoom", "matchRoom", "joinRoom", "setRoomProps", "setPlayerProps", "send"}) {
            assertEquals(method, "BATTLE_ARGUMENT", code("SolrivikBattle." + method, tooLong));
        }
        // joinRoom without a roomId, kick without a playerId and send without a msg are each
        // refused as BATTLE_ARGUMENT.
        assertEquals("BATTLE_ARGUMENT", code("SolrivikBattle.joinRoom", "{}"));
        assertEquals("BATTLE_ARGUMENT", code("SolrivikBattle.kick", "{}"));
        assertEquals("BATTLE_ARGUMENT", code("SolrivikBattle.send", "{}"));
        assertEquals("20", code("SolrivikBattle.leaveRoom", "{}"));
        ok("SolrivikBattle.disconnect", "{}");
    }

    @Test
    public void relationChecksTheTeamAndAnswersAuthorization() throws Exception {
        login();
        // inviteTeam without a roomId is refused.
        assertEquals("REL_ARGUMENT", code("SolrivikRelation.inviteTeam", "{}"));
        // A null login answer cancels the authorization as REL_CANCEL, and a TapTapException fails
        // it as REL_AUTH.
        TapTapLogin.answerNextLogin(null);
        assertEquals("REL_CANCEL", code("SolrivikRelation.authorize", "{}"));
        TapTapLogin.answerNextLogin(new com.taptap.sdk.kit.internal.exception.TapTapException("no network"));
        assertEquals("REL_AUTH", code("SolrivikRelation.authorize", "{}"));
        ok("SolrivikCloud.logout", "{}");
        // friends after logout answers NEED_LOGIN.
        assertEquals("NEED_LOGIN", code("SolrivikRelation.friends", "{}"));
    }

    @Test
    public void ads() throws Exception {
        // In Godot mode the ads module is registered, and SolrivikPlatform reports ads as
        // configured.
        assertEquals(true, page.plugin.getClass().getMethod("has", String.class).invoke(page.plugin, "SolrivikAds"));
        JSONObject status = ok("SolrivikAds.status", "{}");
        assertEquals("5.3.2.0", status.getString("sdkVersion"));
        assertFalse(status.getBoolean("consent"));
        assertTrue(ok("SolrivikPlatform.status", "{}").getBoolean("adsConfigured"));
        ok("SolrivikPlatform.acceptPrivacy", "{}");                  // written to "ads", not AdsModule's file
        // Privacy acceptance alone does not give ad consent, so the show is refused with
        // CONSENT_REQUIRED.
        assertEquals("CONSENT_REQUIRED", code(showReward("{\"placement\":\"daily\"}", 1000)));
        adConsent();
        // preload has 100 ms of app time to load an ad before the load error is set.
        ok("SolrivikAds.preload", "{}");
        page.advance(100);
        DirichletAdNative.loadError = 5;                            // a new load would fail: the show takes the cached ad
        JSONObject r = showReward("{\"placement\":\"daily\"}", 1000).getJSONObject("data");
        assertTrue(r.getBoolean("rewarded"));
        assertEquals("daily", r.getString("placement"));
        // The reward's verification is named sdk-client-callback, and afterwards the module
        // reports ads ready.
        assertEquals("sdk-client-callback", r.getString("verification"));
        assertTrue(ok("SolrivikAds.status", "{}").getBoolean("adsReady"));
        // revokeConsent also clears the ad consent that the ads module reads.
        assertEquals(Integer.valueOf(0), exitOf("SolrivikPlatform.revokeConsent"));
        assertFalse(ok("SolrivikAds.status", "{}").getBoolean("consent"));
    }

    @Test
    public void adsFailuresMapToCodes() throws Exception {
        adConsent();
        // Each load error set here maps to its own code: 103002 to AD_NO_FILL and 40001 to
        // AD_LOAD_ERROR.
        DirichletAdNative.loadError = 103002;
        assertEquals("AD_NO_FILL", code(showReward("{}", 1000)));
        DirichletAdNative.loadError = 40001;
        assertEquals("AD_LOAD_ERROR", code(showReward("{}", 1000)));
        DirichletAdNative.loadError = 0;
        // With loading cleared and showing made to fail, the call answers AD_SHOW_ERROR.
        z.showFails = true;
        assertEquals("AD_SHOW_ERROR", code(showReward("{}", 1000)));
        z.showFails = false;
        z.closes = false;                                           // verified, never closed: rewarded at 150 s
        assertTrue(showReward("{}", 150_000).getJSONObject("data").getBoolean("rewarded"));
        // With neither a reward nor a close, 150 s of waiting ends in AD_TIMEOUT.
        z.rewards = false;
        assertEquals("AD_TIMEOUT", code(showReward("{}", 150_000)));
        // A close without a reward answers rewarded false, with reason skip.
        z.closes = true;
        JSONObject skipped = showReward("{}", 1000).getJSONObject("data");
        assertFalse(skipped.getBoolean("rewarded"));
        assertEquals("skip", skipped.getString("reason"));
        Field init = Class.forName("cn.solrivik.game.godot.AdsModule").getDeclaredField("initState");   // an SDK init that never answers
        init.setAccessible(true);
        // initState is a private static, so reflection sets it. With 1 the show times out within
        // 46 s, and it is then set to 2, since the static field outlives this test.
        init.setInt(null, 1);
        assertEquals("AD_TIMEOUT", code(showReward("{}", 46_000)));
        init.setInt(null, 2);
    }
}
