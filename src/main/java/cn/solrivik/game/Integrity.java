/*
 * Builds a proof for a caller-supplied nonce. It gathers the package name, the SHA-256 of the
 * first signing certificate, the files directory and the APK path, joins them with the nonce and a
 * fixed salt using "|", and hashes that text to lowercase hex. The helpers return "" instead of
 * throwing, so a missing value still yields a proof over empty fields.
 */
package cn.solrivik.game;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完整性凭证，SolrivikPlatform 的两个版本（Godot 模块与 Capacitor 插件）共用。
 */
public final class Integrity {

    // ── 生成完整性凭证用的盐
    private static final String INTEGRITY_SALT = "INTEGRITY_SALT_PLACEHOLDER";

    private Integrity() {
    }

    /** {pkg, cert, filesDir, sourceDir, proof} for the nonce. */
    public static JSONObject proof(Context context, String nonce) throws JSONException {
        String pkg = context.getPackageName();
        String certSha256 = readCertSha256(context, pkg);
        String filesDir = context.getFilesDir() != null ? context.getFilesDir().getAbsolutePath() : "";
        String sourceDir = "";
        if (context.getApplicationInfo() != null && context.getApplicationInfo().sourceDir != null) {
            sourceDir = context.getApplicationInfo().sourceDir;
        }
        // Field order and separators must match whatever recomputes this hash; changing either
        // changes every proof.
        String material = nonce + "|" + pkg + "|" + certSha256 + "|" + filesDir + "|" + sourceDir
                + "|" + INTEGRITY_SALT;
        String proof = sha256Hex(material.getBytes(StandardCharsets.UTF_8));
        JSONObject json = new JSONObject();
        json.put("pkg", pkg);
        json.put("cert", certSha256);
        json.put("filesDir", filesDir);
        json.put("sourceDir", sourceDir);
        json.put("proof", proof);
        return json;
    }

    // ── 签名证书 sha256。Android 9+ 先走 signingInfo，取不到再走 signatures。
    private static String readCertSha256(Context ctx, String pkg) {
        PackageManager pm = ctx.getPackageManager();
        if (pm == null) return "";
        try {
            // From API 28, signingInfo is tried first. Any exception here is swallowed so the
            // older path below still runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo si = pi != null ? pi.signingInfo : null;
                if (si != null) {
                    // With several signers the APK contents signers are read, otherwise the
                    // signing history; only sigs[0] is hashed.
                    Signature[] sigs = si.hasMultipleSigners() ? si.getApkContentsSigners() : si.getSigningCertificateHistory();
                    if (sigs != null && sigs.length > 0 && sigs[0] != null) {
                        String s = sha256Hex(sigs[0].toByteArray());
                        // An empty hash falls through to the GET_SIGNATURES path instead of being
                        // returned.
                        if (!s.isEmpty()) return s;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // Runs below API 28, when signingInfo gave nothing, or after an error above.
        try {
            PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            Signature[] sigs = pi != null ? pi.signatures : null;
            if (sigs != null && sigs.length > 0 && sigs[0] != null) {
                return sha256Hex(sigs[0].toByteArray());
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    private static String sha256Hex(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(bytes);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte becomes two hex digits, high nibble first; masking with 0xF drops sign
                // extension, so (byte)0xA5 gives "a5".
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Throwable t) {
            // Any failure, such as no SHA-256 provider, yields "" instead of an exception.
            return "";
        }
    }
}
