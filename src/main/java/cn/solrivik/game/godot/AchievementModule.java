/*
 * Bridges script calls named by a method string to the TapTap achievement SDK, answering each call
 * through resolve or reject and pushing SDK results back as "achievementSuccess" and
 * "achievementFailure" events through the host. Readiness comes from the module the host holds as
 * "SolrivikCloud". Login comes from the current TapTap account. A single SDK callback is
 * registered lazily before the first unlock, increment or achievement page, and onDestroy
 * unregisters it.
 */
package cn.solrivik.game.godot;

import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.achievement.TapAchievementCallback;
import com.taptap.sdk.achievement.TapTapAchievement;
import com.taptap.sdk.achievement.TapTapAchievementResult;
import com.taptap.sdk.achievement.TapTapAchievementType;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import org.json.JSONObject;

/**
 * SolrivikAchievement —— TapTap 成就系统。
 * 解锁、上报进度与打开成就页前都需先登录（ensureSignedIn）。
 */
final class AchievementModule extends Module {

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Null until first registered, when registration threw, or after onDestroy; non-null means the
     * SDK currently holds this callback.
     */
    private TapAchievementCallback callback;

    @Override String name() { return "SolrivikAchievement"; }

    @Override
    void call(String method, Call call) {
        // Every known method is queued rather than run inline, so this returns before the call is
        // answered. Unknown names are rejected at once with UNIMPLEMENTED.
        switch (method) {
            case "status":            main.post(() -> status(call)); break;
            case "unlock":            main.post(() -> unlock(call)); break;
            case "increment":         main.post(() -> increment(call)); break;
            case "showAchievements":  host.ui(() -> showAchievements(call)); break;
            case "setToastEnable":    main.post(() -> setToastEnable(call)); break;
            default:
                call.reject("SolrivikAchievement 没有方法 " + method, "UNIMPLEMENTED");
        }
    }

    /**
     * The cast assumes whatever is registered under that name is a CloudModule. Callers treat a
     * null result as not initialised.
     */
    private CloudModule cloud() {
        return (CloudModule) host.module("SolrivikCloud");
    }

    /**
     * Rejects the call itself on failure, so a caller that gets false must just return and not
     * answer the call again. Readiness is checked before login because the account lookup follows
     * initialisation.
     */
    private boolean ensureSignedIn(Call call) {
        CloudModule cloud = cloud();
        if (cloud == null || !cloud.isReady()) {
            call.reject("TapTap 尚未初始化", "TAP_NOT_READY");
            return false;
        }
        if (TapTapLogin.getCurrentTapAccount() == null) {
            call.reject("请先登录 TapTap 账号", "LOGIN_REQUIRED");
            return false;
        }
        return true;
    }

    private void ensureCallback() {
        // Idempotent: later calls reuse the registered callback.
        if (callback != null) return;
        callback = new TapAchievementCallback() {
            @Override
            public void onAchievementSuccess(int code, TapTapAchievementResult result) {
                // Events are reposted to the main looper so they are emitted on the same thread as
                // the queued handlers.
                main.post(() -> {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("code", code);
                        if (result != null) {
                            data.put("id", result.getAchievementId());
                            data.put("name", result.getAchievementName());
                            // Any type other than PLATINUM is reported as "normal".
                            data.put("type", result.getAchievementType() == TapTapAchievementType.PLATINUM
                                    ? "platinum" : "normal");
                            data.put("currentSteps", result.getCurrentSteps());
                        }
                    } catch (Throwable ignored) {}
                    host.emit("achievementSuccess", data);
                });
            }

            @Override
            public void onAchievementFailure(String achievementId, int code, String msg) {
                main.post(() -> {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("id", achievementId != null ? achievementId : "");
                        data.put("code", code);
                        data.put("message", msg != null ? msg : "");
                    } catch (Throwable ignored) {}
                    host.emit("achievementFailure", data);
                });
            }
        };
        try {
            TapTapAchievement.registerCallback(callback);
        } catch (Throwable ignored) { callback = null; }
    }

    private void status(Call call) {
        CloudModule cloud = cloud();
        // Never rejects. For example, with cloud ready and no account the result is ready true,
        // loggedIn false, openId "".
        boolean ready = cloud != null && cloud.isReady();
        TapTapAccount account = ready ? TapTapLogin.getCurrentTapAccount() : null;
        JSONObject data = new JSONObject();
        try {
            data.put("ready", ready);
            data.put("loggedIn", account != null);
            data.put("openId", account != null ? account.getOpenId() : "");
        } catch (Throwable ignored) {}
        call.resolve(data);
    }

    private void unlock(Call call) {
        if (!ensureSignedIn(call)) return;
        // Trimmed, so an id of only spaces counts as empty and is rejected.
        String achievementId = call.getString("id", "").trim();
        if (achievementId.isEmpty()) {
            call.reject("成就 ID 为空", "ACH_ARGUMENT");
            return;
        }
        // Registered before the SDK call so this unlock's outcome can reach the events.
        ensureCallback();
        try {
            TapTapAchievement.unlock(achievementId);
            JSONObject ok = new JSONObject();
            ok.put("ok", true);
            ok.put("id", achievementId);
            // Resolving only means unlock returned without throwing; the SDK's own result arrives
            // later through the callback events.
            call.resolve(ok);
        } catch (Throwable e) {
            call.reject("解锁成就失败：" + e.getMessage(), "ACH_CRASH");
        }
    }

    private void increment(Call call) {
        if (!ensureSignedIn(call)) return;
        String achievementId = call.getString("id", "").trim();
        int steps = call.getInt("steps", 0);
        // A missing "steps" defaults to 0 and is rejected, as is any negative count.
        if (achievementId.isEmpty() || steps <= 0) {
            call.reject("成就进度参数不合法", "ACH_ARGUMENT");
            return;
        }
        ensureCallback();
        try {
            TapTapAchievement.increment(achievementId, steps);
            JSONObject ok = new JSONObject();
            ok.put("ok", true);
            ok.put("id", achievementId);
            ok.put("steps", steps);
            call.resolve(ok);
        } catch (Throwable e) {
            call.reject("上报成就进度失败：" + e.getMessage(), "ACH_CRASH");
        }
    }

    private void showAchievements(Call call) {
        if (!ensureSignedIn(call)) return;
        ensureCallback();
        try {
            TapTapAchievement.showAchievements();
            JSONObject ok = new JSONObject();
            ok.put("ok", true);
            call.resolve(ok);
        } catch (Throwable e) {
            call.reject("无法打开 TapTap 成就页：" + e.getMessage(), "ACH_CRASH");
        }
    }

    private void setToastEnable(Call call) {
        CloudModule cloud = cloud();
        // Needs initialisation only, not a logged-in account, unlike the other SDK operations
        // here.
        if (cloud == null || !cloud.isReady()) {
            call.reject("TapTap 尚未初始化", "TAP_NOT_READY");
            return;
        }
        // With no args object this is false; with args that lack "enable" it defaults to true.
        boolean enable = call.args != null && call.args.optBoolean("enable", true);
        try {
            TapTapAchievement.setToastEnable(enable);
            JSONObject ok = new JSONObject();
            ok.put("ok", true);
            ok.put("enable", enable);
            call.resolve(ok);
        } catch (Throwable e) {
            call.reject("设置成就弹窗开关失败：" + e.getMessage(), "ACH_CRASH");
        }
    }

    @Override
    void onDestroy() {
        // Unregister errors are ignored, and the field is cleared anyway so a later call would
        // register a fresh callback.
        if (callback != null) {
            try {
                TapTapAchievement.unregisterCallback(callback);
            } catch (Throwable ignored) {}
            callback = null;
        }
    }
}
