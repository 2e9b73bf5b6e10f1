package cn.solrivik.game.godot;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * 平台插件 SolrivikPlatform：退出游戏、记录隐私同意、状态查询、完整性凭证、撤回广告同意；
 * 前后台切换时发 appState 事件。
 */
final class PlatformModule extends Module {

    // ── 生成完整性凭证用的盐
    private static final String INTEGRITY_SALT = "INTEGRITY_SALT_PLACEHOLDER";

    @Override
    String name() {
        return "SolrivikPlatform";
    }

    @Override
    void call(String op, Call call) throws Exception {
        Context context = host.activity();
        switch (op) {
            case "exitGame":
                // Resolve before exiting so the reply reaches the script. The exit runs later on
                // the UI thread, after finishAffinity closes the task's activities.
                call.resolve();      // 先答应，再退出
                host.ui(() -> {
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
                // acceptPrivacy needs an activity, and the flag lives in the "ads" preferences
                // file. status reads it back under the same key.
                context.getSharedPreferences("ads", Context.MODE_PRIVATE)
                        .edit().putBoolean("policy1177", true).apply();
                call.resolve();
                return;
            }
            case "status": {
                JSONObject o = new JSONObject();
                o.put("platform", "android");
                // status still works with no activity. Missing context reports policyAccepted
                // false and an empty packageName.
                o.put("policyAccepted", context != null && context.getSharedPreferences("ads", Context.MODE_PRIVATE)
                        .getBoolean("policy1177", false));
                o.put("packageName", context != null ? context.getPackageName() : "");
                Module ads = host.module("SolrivikAds");
                o.put("adsConfigured", ads != null);
                o.put("adsReady", ads != null && ads.ready());
                // The ads module's consentKey is used when it exists. Otherwise it falls back to
                // "consent1177", the key revokeConsent clears.
                boolean consent = context != null && context.getSharedPreferences("ads", Context.MODE_PRIVATE)
                        .getBoolean(ads != null ? ads.consentKey() : "consent1177", false);
                o.put("consent", consent);
                call.resolve(o);
                return;
            }
            case "integrity": {
                // ── 凭证：nonce、包名、签名证书、安装路径拼上盐，取 sha256 作为 proof。
                // 优先用应用级 Context。
                Context appContext = host.appContext();
                // The application context is preferred so a proof can still be produced after the
                // activity has closed.
                if (appContext != null) context = appContext;
                if (context == null) {
                    call.reject("上下文暂不可用", "ACTIVITY_CLOSED");
                    return;
                }
                // A missing nonce becomes "", and a proof is still produced.
                String nonce = call.args != null ? call.args.optString("nonce", "") : "";
                String pkg = context.getPackageName();
                String certSha256 = readCertSha256(context, pkg);
                String filesDir = context.getFilesDir() != null ? context.getFilesDir().getAbsolutePath() : "";
                String sourceDir = "";
                if (context.getApplicationInfo() != null && context.getApplicationInfo().sourceDir != null) {
                    sourceDir = context.getApplicationInfo().sourceDir;
                }
                // Fields are joined with "|" in a fixed order. Whoever checks the proof must
                // rebuild exactly this string, so any change in field order, separator or salt
                // changes every proof.
                String material = nonce + "|" + pkg + "|" + certSha256 + "|" + filesDir + "|" + sourceDir
                        + "|" + INTEGRITY_SALT;
                String proof = sha256Hex(material.getBytes(StandardCharsets.UTF_8));
                JSONObject o = new JSONObject();
                o.put("pkg", pkg);
                o.put("cert", certSha256);
                o.put("filesDir", filesDir);
                o.put("sourceDir", sourceDir);
                o.put("proof", proof);
                call.resolve(o);
                return;
            }
            case "revokeConsent": {
                // ── 清掉广告同意，然后退出游戏
                if (context == null) {
                    call.reject("界面已关闭", "ACTIVITY_CLOSED");
                    return;
                }
                Module ads = host.module("SolrivikAds");
                // Consent cannot be revoked while an ad is busy.
                if (ads != null && ads.busy()) {
                    call.reject("请先关闭广告", "AD_BUSY");
                    return;
                }
                if (ads != null) ads.revoke();
                context.getSharedPreferences("ads", Context.MODE_PRIVATE)
                        .edit().putBoolean("consent1177", false).commit();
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

    /**
     * put with a boolean does not fail in practice. The catch exists only because put declares a
     * checked exception.
     */
    private void state(boolean active) {
        JSONObject event = new JSONObject();
        try {
            event.put("active", active);
        } catch (Exception ignored) {
        }
        host.emit("appState", event);
    }

    // ── 签名证书 sha256。Android 9+ 先走 signingInfo，取不到再走 signatures。
    private static String readCertSha256(Context ctx, String pkg) {
        PackageManager pm = ctx.getPackageManager();
        if (pm == null) return "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo si = pi != null ? pi.signingInfo : null;
                if (si != null) {
                    // With multiple signers the current APK signers are used. Otherwise the
                    // signing history is used, whose first entry is the oldest certificate.
                    Signature[] sigs = si.hasMultipleSigners() ? si.getApkContentsSigners() : si.getSigningCertificateHistory();
                    if (sigs != null && sigs.length > 0 && sigs[0] != null) {
                        String s = sha256Hex(sigs[0].toByteArray());
                        if (!s.isEmpty()) return s;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // This also runs before Android 9, or when signingInfo gave nothing or threw.
        try {
            PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            Signature[] sigs = pi != null ? pi.signatures : null;
            if (sigs != null && sigs.length > 0 && sigs[0] != null) {
                return sha256Hex(sigs[0].toByteArray());
            }
        } catch (Throwable ignored) {
        }
        // An empty string means no certificate could be read. integrity still builds the proof
        // with it.
        return "";
    }

    private static String sha256Hex(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(bytes);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Two lowercase hex digits per byte, so 0x0A becomes "0a" and a 32-byte digest
                // becomes 64 characters. Returns "" if SHA-256 is unavailable.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Throwable t) {
            return "";
        }
    }
}
