/*
 * Validates the optional security_update block of the platform state and keeps it only if every
 * field passes. Any missing or invalid field yields the disabled instance. Callers therefore see
 * either an enabled update with all fields checked, or a disabled one with empty values.
 * skipReason then decides whether the update applies to a given SDK version code.
 */
package com.tapsdk.tapad.internal.ionia;

import android.text.TextUtils;

import java.util.regex.Pattern;

import org.json.JSONObject;

final class IoniaSecurityUpdate {
    private static final long MAX_BYTES = 16L * 1024L * 1024L;
    private static final Pattern HEX64 = Pattern.compile("[0-9a-f]{64}");

    final boolean enabled;
    final String url;
    final String sha256;
    final long sizeBytes;
    final long bundleVersionCode;
    final int minSdkVersionCode;
    final int maxSdkVersionCode;

    private IoniaSecurityUpdate(
            boolean enabled,
            String url,
            String sha256,
            long sizeBytes,
            long bundleVersionCode,
            int minSdkVersionCode,
            int maxSdkVersionCode
    ) {
        this.enabled = enabled;
        this.url = url;
        this.sha256 = sha256;
        this.sizeBytes = sizeBytes;
        this.bundleVersionCode = bundleVersionCode;
        this.minSdkVersionCode = minSdkVersionCode;
        this.maxSdkVersionCode = maxSdkVersionCode;
    }

    public static IoniaSecurityUpdate disabled() {
        return new IoniaSecurityUpdate(false, "", "", 0L, 0L, 0, 0);
    }

    public static IoniaSecurityUpdate fromPlatformState(JSONObject state) {
        if (state == null) return disabled();
        JSONObject module = state.optJSONObject("security_update");
        if (module == null) return disabled();
        boolean enabled = module.optBoolean("enabled", false);
        String url = module.optString("url", "").trim();
        // Lowercased before matching, because HEX64 accepts lowercase digits only.
        String sha = module.optString("sha256", "").trim().toLowerCase();
        long size = module.optLong("size_bytes", 0L);
        long bundleVersion = module.optLong("bundle_version_code", 0L);
        int min = module.optInt("min_sdk_version_code", 0);
        int max = module.optInt("max_sdk_version_code", 0);
        // Accepts only a 64-character hex digest, a size from 1 byte to 16 MiB, a positive bundle
        // version and a positive, ordered min..max range.
        if (!enabled
                || !isHttpsUrl(url)
                || !HEX64.matcher(sha).matches()
                || size <= 0 || size > MAX_BYTES
                || bundleVersion <= 0
                || min <= 0 || max <= 0 || min > max) {
            return disabled();
        }
        return new IoniaSecurityUpdate(true, url, sha, size, bundleVersion, min, max);
    }

    private static boolean isHttpsUrl(String value) {
        return !TextUtils.isEmpty(value) && value.length() <= 2048
                && value.startsWith("https://") && value.indexOf('.') > 8;
    }

    /**
     * Uses the fixed version code built into this SDK.
     */
    public String skipReason() {
        return skipReason(50300001);
    }

    /**
     * Returns null when the update applies. The range is inclusive at both ends, so a version
     * equal to min or max passes.
     */
    public String skipReason(int currentSdkVersionCode) {
        if (!enabled) return "disabled";
        if (currentSdkVersionCode < minSdkVersionCode || currentSdkVersionCode > maxSdkVersionCode) {
            return "sdk_out_of_range";
        }
        return null;
    }
}
