/*
 * Answers the SolrivikPlatform ops: quitting, storing privacy acceptance, reporting status,
 * returning an integrity proof, and revoking ad consent. State lives in the SharedPreferences file
 * Keys.PREFS under Keys.POLICY and Keys.CONSENT. The status and revokeConsent ops consult the
 * optional SolrivikAds module through host.module. Resume and pause lifecycle hooks send appState
 * events carrying an active flag.
 */
package cn.solrivik.game.godot;

import android.content.Context;

import cn.solrivik.game.Integrity;

import org.json.JSONObject;

/**
 * 平台插件 SolrivikPlatform：退出游戏、记录隐私同意、状态查询、完整性凭证、撤回广告同意；
 * 前后台切换时发 appState 事件。
 */
final class PlatformModule extends Module {

    @Override
    String name() {
        return "SolrivikPlatform";
    }

    @Override
    void call(String op, Call call) throws Exception {
        // The activity may be null; each branch either rejects or, as in status, reports false or
        // an empty string.
        Context context = host.activity();
        switch (op) {
            case "exitGame":
                // resolve comes first so the caller gets its answer before the process ends on the
                // UI thread.
                call.resolve();      // 先答应，再退出
                host.ui(() -> {
                    // finishAffinity closes this task's activities, then System.exit(0) ends the
                    // process.
                    if (host.activity() != null) host.activity().finishAffinity();
                    System.exit(0);
                });
                return;
            case "acceptPrivacy": {
                // ── 记下玩家已同意隐私协议
                if (context == null) {
                    call.reject("界面已关闭", "ACTIVITY_CLOSED");
                    return;
                }
                // apply stores the flag asynchronously, which is enough because the process keeps
                // running.
                context.getSharedPreferences(Keys.PREFS, Context.MODE_PRIVATE)
                        .edit().putBoolean(Keys.POLICY, true).apply();
                call.resolve();
                return;
            }
            case "status": {
                JSONObject status = new JSONObject();
                status.put("platform", "android");
                status.put("policyAccepted", context != null && context.getSharedPreferences(Keys.PREFS, Context.MODE_PRIVATE)
                        .getBoolean(Keys.POLICY, false));
                status.put("packageName", context != null ? context.getPackageName() : "");
                // Without an ads module, adsConfigured and adsReady are false and consent is read
                // from Keys.CONSENT.
                Module ads = host.module("SolrivikAds");
                status.put("adsConfigured", ads != null);
                status.put("adsReady", ads != null && ads.ready());
                boolean consent = context != null && context.getSharedPreferences(Keys.PREFS, Context.MODE_PRIVATE)
                        .getBoolean(ads != null ? ads.consentKey() : Keys.CONSENT, false);
                status.put("consent", consent);
                call.resolve(status);
                return;
            }
            case "integrity": {
                // ── 凭证：nonce、包名、签名证书、安装路径拼上盐，取 sha256 作为 proof。
                // 优先用应用级 Context。
                Context appContext = host.appContext();
                // Falls back to the activity only when no application context is available.
                if (appContext != null) context = appContext;
                if (context == null) {
                    call.reject("上下文暂不可用", "ACTIVITY_CLOSED");
                    return;
                }
                // Missing args or a missing nonce both pass an empty nonce to Integrity.proof.
                String nonce = call.args != null ? call.args.optString("nonce", "") : "";
                call.resolve(Integrity.proof(context, nonce));
                return;
            }
            case "revokeConsent": {
                // ── 清掉广告同意，然后退出游戏
                if (context == null) {
                    call.reject("界面已关闭", "ACTIVITY_CLOSED");
                    return;
                }
                Module ads = host.module("SolrivikAds");
                // Rejects while an ad is busy, before any consent state is touched.
                if (ads != null && ads.busy()) {
                    call.reject("请先关闭广告", "AD_BUSY");
                    return;
                }
                if (ads != null) ads.revoke();
                // commit writes synchronously, so false is stored before System.exit below ends
                // the process.
                context.getSharedPreferences(Keys.PREFS, Context.MODE_PRIVATE)
                        .edit().putBoolean(Keys.CONSENT, false).commit();
                call.resolve();
                host.ui(() -> {
                    if (host.activity() != null) host.activity().finishAffinity();
                    System.exit(0);
                });
                return;
            }
            default:
                call.reject("SolrivikPlatform 没有方法 " + op, "UNIMPLEMENTED");
        }

    }

    @Override
    void onResume() {
        state(true);
    }

    @Override
    void onPause() {
        state(false);
    }

    private void state(boolean active) {
        JSONObject event = new JSONObject();
        try {
            // A failed put is ignored, and the event is emitted regardless.
            event.put("active", active);
        } catch (Exception ignored) {
        }
        host.emit("appState", event);
    }
}
