/*
 * Serves the game's leaderboard calls by wrapping the TapTap leaderboard SDK. Each method is
 * posted to the main looper and checked against the signed-in account through owner(). Each
 * accepted request then becomes an Op, which carries a 45-second watchdog and settles its Call at
 * most once. Submissions go straight to the SDK, and the submission field allows only one at a
 * time. Loads run through Load, which follows page cursors and collects rows up to the requested
 * count, then fetches the player's own score and replies with both. SDK callbacks hop back to the
 * main looper, so Op and Load state is only touched there.
 */
package cn.solrivik.game.godot;

import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard;
import com.taptap.sdk.leaderboard.callback.TapTapLeaderboardResponseCallback;
import com.taptap.sdk.leaderboard.data.request.LeaderboardCollection;
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest;
import com.taptap.sdk.leaderboard.data.response.LeaderboardScoresResponse;
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse;
import com.taptap.sdk.leaderboard.data.response.UserScoreResponse;
import com.taptap.sdk.leaderboard.data.response.common.Score;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class LeaderboardModule extends Module {
    /**
     * Leaderboard ids that may be submitted to or loaded; any other id is rejected with
     * RANK_ARGUMENT before the SDK is called.
     */
    static final Set<String> IDS = new HashSet<>(Arrays.asList(
            "n3wss9mgbir8t8voqn", "0lhqwp1pgvhdkn5sbn", "tcf1f6lx2orujko1m9",
            "ty43mdujnpifonpjd9", "6w1zrge5c6lb6tp98s"));
    /**
     * Calls, SDK callbacks and watchdogs all run through this handler, so ops, submission and each
     * Op's done flag are only touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Every Op that has neither succeeded nor failed yet; onDestroy walks it to fail whatever is
     * still open.
     */
    private final Set<Op> ops = new HashSet<>();
    /**
     * The submit Op in flight, or null; a second submitScores while it is set is rejected with
     * RANK_BUSY.
     */
    private Op submission;

    @Override String name() { return "SolrivikLeaderboard"; }

    private CloudModule cloud() {
        return (CloudModule) host.module("SolrivikCloud");
    }

    /**
     * Every known method is posted to the main looper rather than run on the caller's thread;
     * initialize and status are handed to the cloud module unchanged.
     */
    @Override void call(String method, Call call) {
        switch (method) {
            case "initialize":
                main.post(() -> cloud().initialize(call, false));
                break;
            case "status":
                main.post(() -> cloud().status(call));
                break;
            case "loadLeaderboardScores":
                main.post(() -> load(call));
                break;
            case "submitScores":
                main.post(() -> submit(call));
                break;
            default:
                call.reject("SolrivikLeaderboard 没有方法 " + method, "UNIMPLEMENTED");
        }
    }

    /**
     * Returns the current open id only if the cloud module is ready, an account is signed in and
     * its open id equals the call's owner argument. Otherwise it rejects the call with the
     * matching code and returns null, so callers just return. A missing owner argument is compared
     * as an empty string.
     */
    private String owner(Call call) {
        CloudModule cloud = cloud();
        if (cloud == null || !cloud.isReady()) {
            call.reject("TapTap 尚未初始化", "TAP_NOT_READY");
            return null;
        }
        TapTapAccount account = TapTapLogin.getCurrentTapAccount();
        if (account == null) {
            call.reject("请先登录 TapTap", "500102");
            return null;
        }
        String current = account.getOpenId();
        if (!current.equals(call.getString("owner", ""))) {
            call.reject("TapTap 账号已变化，请重新打开排行榜", "ACCOUNT_CHANGED");
            return null;
        }
        return current;
    }

    /**
     * Runs the same readiness and account checks as owner() but rejects nothing; it only reports
     * whether the signed-in open id still equals owner after an async hop.
     */
    private boolean sameOwner(String owner) {
        CloudModule cloud = cloud();
        if (cloud == null || !cloud.isReady()) return false;
        TapTapAccount account = TapTapLogin.getCurrentTapAccount();
        return account != null && owner.equals(account.getOpenId());
    }

    /**
     * Every item is validated before any SDK call, so one bad entry rejects the whole batch and
     * nothing is sent.
     */
    private void submit(Call call) {
        String owner = owner(call);
        if (owner == null) return;
        if (submission != null) {
            call.reject("成绩正在上报，请稍后重试", "RANK_BUSY");
            return;
        }
        List<SubmitScoresRequest.ScoreItem> items = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        try {
            JSONArray array = call.args.optJSONArray("items");
            // Requires between one and five entries.
            if (array == null || array.length() < 1 || array.length() > 5) {
                throw new IllegalArgumentException();
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String id = item.getString("id");
                Object raw = item.get("score");
                // ids.add returns false for a repeated id, so two entries with the same id fail
                // here; a score sent as a string fails the Number test.
                if (!IDS.contains(id) || !ids.add(id) || !(raw instanceof Number)) {
                    throw new IllegalArgumentException();
                }
                double number = ((Number) raw).doubleValue();
                // Accepts only whole, non-negative numbers up to 2^53 - 1, the largest integer a
                // double holds exactly, so longValue() below loses nothing. For example, 1200.0
                // becomes 1200, while 12.5 fails the floor test.
                if (!Double.isFinite(number) || number < 0
                        || number > 9007199254740991.0
                        || Math.floor(number) != number) {
                    throw new IllegalArgumentException();
                }
                items.add(new SubmitScoresRequest.ScoreItem(
                        id, ((Number) raw).longValue()));
            }
        } catch (Exception ignored) {
            call.reject("成绩参数不合法，未上报", "RANK_ARGUMENT");
            return;
        }
        // The Op is created only after validation, so a rejected call never registers or arms a
        // watchdog. Setting submission blocks further submits until release().
        Op op = new Op(call, owner);
        submission = op;
        try {
            TapTapLeaderboard.submitScores(items,
                    new TapTapLeaderboardResponseCallback<SubmitScoresResponse>() {
                @Override public void onSuccess(SubmitScoresResponse response) {
                    main.post(() -> {
                        // A late callback, arriving after a timeout, destroy or account switch,
                        // finds the Op done or fails it, and stops.
                        if (!op.active()) return;
                        Set<String> saved = new HashSet<>();
                        if (response != null && response.getItems() != null) {
                            for (SubmitScoresResponse.Item item : response.getItems()) {
                                saved.add(item.getLeaderboardId());
                            }
                        }
                        // Succeeds only if the response names every submitted id. If one of two
                        // ids comes back, the call fails with RANK_PARTIAL, and the watchdog and
                        // busy flag are cleared.
                        if (!saved.containsAll(ids)) {
                            op.fail("部分成绩未确认，下次会重试", "RANK_PARTIAL", true);
                            return;
                        }
                        JSONObject ok = new JSONObject();
                        try { ok.put("ok", true); } catch (Exception ignored) {}
                        op.success(ok);
                    });
                }

                @Override public void onFailure(int code, String message) {
                    main.post(() -> op.sdkFailure(code, message));
                }
            });
        } catch (Exception ignored) {
            // A synchronous throw from the SDK fails the Op at once, which also clears submission
            // through release().
            op.fail("无法上报成绩，请稍后重试", "RANK_REQUEST", true);
        }
    }

    /**
     * Only the first page is allowed (page must be 0), and count must be 1 to 50, defaulting to
     * 50. The Load then drives paging itself, starting from a null cursor.
     */
    private void load(Call call) {
        String owner = owner(call);
        if (owner == null) return;
        String id = call.getString("id", "");
        int count = call.getInt("count", 50);
        int page = call.getInt("page", 0);
        if (!IDS.contains(id) || count < 1 || count > 50 || page != 0) {
            call.reject("榜单参数不合法", "RANK_ARGUMENT");
            return;
        }
        new Load(new Op(call, owner), id, count).page(null);
    }

    /**
     * Ties one pending Call to the account it was made for. Constructing it registers it in ops
     * and arms the watchdog. The done flag ensures the Call is resolved or rejected at most once.
     */
    private final class Op {
        final Call call;
        final String owner;
        boolean done;
        /**
         * Passes false because this runnable is the watchdog itself and is already running.
         */
        final Runnable timeout = () -> fail("排行榜响应超时，请稍后重试",
                "RANK_TIMEOUT", false);

        Op(Call call, String owner) {
            this.call = call;
            this.owner = owner;
            ops.add(this);
            main.postDelayed(timeout, 45000L);
        }

        /**
         * Besides the done check, fails the Op with ACCOUNT_CHANGED if the signed-in account is no
         * longer the owner, so a result never reaches a different player.
         */
        boolean active() {
            if (done) return false;
            if (!sameOwner(owner)) {
                fail("TapTap 账号已变化，请重试", "ACCOUNT_CHANGED", true);
                return false;
            }
            return true;
        }

        /**
         * For the current submission, release() drops it from ops, cancels the watchdog and clears
         * submission; any other Op is only dropped from ops.
         */
        void fail(String message, String code, boolean removeWatchdog) {
            if (done) return;
            done = true;
            if (removeWatchdog) main.removeCallbacks(timeout);
            call.reject(message, code);
            if (submission == this) release();
            else ops.remove(this);
        }

        void release() {
            ops.remove(this);
            main.removeCallbacks(timeout);
            if (submission == this) submission = null;
        }

        /**
         * The SDK's numeric code becomes the rejection code as text; for example, 403 gives the
         * code "403".
         */
        void sdkFailure(int code, String message) {
            fail("排行榜请求失败（" + code + "）", String.valueOf(code), true);
        }

        /**
         * Re-runs active(), so an account switch between the last callback and this point still
         * ends as a failure rather than a result.
         */
        void success(JSONObject value) {
            if (!active()) return;
            done = true;
            call.resolve(value);
            release();
        }
    }

    /**
     * Holds one load across pages: rows keeps at most count encoded scores, ranks drops repeated
     * ranks, cursors records each next-page token seen, and pages counts requests.
     */
    private final class Load {
        final Op op;
        final String id;
        final int count;
        final List<JSONObject> rows = new ArrayList<>();
        final Set<Long> ranks = new HashSet<>();
        final Set<String> cursors = new HashSet<>();
        int pages;

        Load(Op op, String id, int count) {
            this.op = op;
            this.id = id;
            this.count = count;
        }

        /**
         * Throws for a score with no rank, a rank below 1, or a missing or negative score; callers
         * turn the throw into RANK_DATA. An absent or empty user name becomes 无名猫, and me is true
         * only when markMe is set and the entry's open id is the owner's.
         */
        JSONObject encode(Score score, boolean markMe) throws Exception {
            if (score == null || score.getRank() == null || score.getRank() < 1
                    || score.getScore() == null || score.getScore() < 0) {
                throw new IllegalArgumentException();
            }
            JSONObject out = new JSONObject();
            out.put("rank", score.getRank());
            out.put("score", score.getScore());
            Score.User user = score.getUser();
            out.put("name", user == null || user.getName() == null
                    || user.getName().isEmpty() ? "无名猫" : user.getName());
            out.put("me", markMe && user != null
                    && op.owner.equals(user.getOpenid()));
            return out;
        }

        void page(String page) {
            if (!op.active()) return;
            // Caps the chain at ten requests, so fresh cursors on every response cannot page
            // forever.
            pages++;
            if (pages > 10) {
                op.fail("榜单分页异常，请重试", "RANK_PAGING", true);
                return;
            }
            try {
                TapTapLeaderboard.loadLeaderboardScores(id,
                        LeaderboardCollection.PUBLIC, page, null,
                        new TapTapLeaderboardResponseCallback<LeaderboardScoresResponse>() {
                    @Override public void onSuccess(LeaderboardScoresResponse response) {
                        main.post(() -> {
                            if (!op.active()) return;
                            try {
                                if (response != null && response.getScores() != null) {
                                    for (Score score : response.getScores()) {
                                        JSONObject out = encode(score, true);
                                        // encode runs before the rank check, so a malformed entry
                                        // fails the load even if it would be skipped. With count
                                        // 50 and 20 scores per page, pages one to three give 20,
                                        // 40 and then 50 rows, and the third page's last ten are
                                        // dropped.
                                        if (ranks.add(score.getRank())
                                                && rows.size() < count) {
                                            rows.add(out);
                                        }
                                    }
                                }
                                String next = response == null ? null
                                        : response.getNextPage();
                                // Stops at count rows or at the last page. A cursor already seen
                                // would repeat a page, so the load fails instead.
                                if (rows.size() >= count || next == null
                                        || next.isEmpty()) {
                                    current();
                                } else if (cursors.add(next)) {
                                    page(next);
                                } else {
                                    op.fail("榜单分页异常，请重试",
                                            "RANK_PAGING", true);
                                }
                            } catch (Exception ignored) {
                                op.fail("榜单数据无法读取", "RANK_DATA", true);
                            }
                        });
                    }

                    @Override public void onFailure(int code, String message) {
                        main.post(() -> op.sdkFailure(code, message));
                    }
                });
            } catch (Exception ignored) {
                op.fail("无法读取榜单，请稍后重试", "RANK_REQUEST", true);
            }
        }

        /**
         * Fetches the player's own entry, sorts the collected rows by ascending rank, and resolves
         * with list plus me. me is JSON null when the player has no score.
         */
        void current() {
            if (!op.active()) return;
            try {
                TapTapLeaderboard.loadCurrentPlayerLeaderboardScore(id,
                        LeaderboardCollection.PUBLIC, null,
                        new TapTapLeaderboardResponseCallback<UserScoreResponse>() {
                    @Override public void onSuccess(UserScoreResponse response) {
                        main.post(() -> {
                            if (!op.active()) return;
                            try {
                                Score mine = response == null ? null
                                        : response.getCurrentUserScore();
                                // markMe is false here, so the player's own entry always carries
                                // me false; only list rows compare open ids.
                                JSONObject out = mine == null ? null
                                        : encode(mine, false);
                                rows.sort(Comparator.comparingLong(
                                        row -> row.optLong("rank")));
                                JSONObject reply = new JSONObject();
                                reply.put("ok", true);
                                reply.put("list", new JSONArray(rows));
                                reply.put("me", out == null
                                        ? JSONObject.NULL : out);
                                op.success(reply);
                            } catch (Exception ignored) {
                                op.fail("我的成绩无法读取", "RANK_DATA", true);
                            }
                        });
                    }

                    @Override public void onFailure(int code, String message) {
                        main.post(() -> op.sdkFailure(code, message));
                    }
                });
            } catch (Exception ignored) {
                op.fail("无法读取我的名次", "RANK_REQUEST", true);
            }
        }
    }

    /**
     * Iterates over a copy because fail() removes each Op from ops while the loop runs.
     */
    @Override void onDestroy() {
        for (Op op : new ArrayList<>(ops)) {
            op.fail("游戏界面已关闭", "ACTIVITY_CLOSED", false);
        }
    }
}
