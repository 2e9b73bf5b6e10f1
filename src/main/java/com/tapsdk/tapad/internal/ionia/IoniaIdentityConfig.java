/*
 * Holds one immutable set of identity-module settings and device identifiers, and turns it into
 * three payloads: a binary init record, a resolve JSON body and a binary enrich record. Instances
 * come from fromPlatformState, which reads a JSON settings object. They are changed only by
 * withDeviceIds or withSignalMask, which rebuild through Builder rather than mutate. A 64-bit
 * signal mask selects which signals are in play. collectionMask narrows that mask by the built-in
 * ceiling, by whether optional groups are requested and by AndroidPrivacyPolicy. The serialisers
 * check the same policy again before writing the OAID.
 */
package com.tapsdk.tapad.internal.ionia;

import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;

import org.json.JSONException;
import org.json.JSONObject;

final class IoniaIdentityConfig {
    static final String DEFAULT_BASE_URL = "https://sdk.example/sdk-api/";
    static final String DEFAULT_RESOLVE_PATH = "base_info/v1/resolve";
    static final String DEFAULT_ENRICH_PATH = "base_info/v1/enrich";
    static final String DEFAULT_ASSET_PATH = "dirichlet/security/ionia_v1.dat";
    static final String DEFAULT_MODULE_NAME = "ionia_security";
    /**
     * Ceiling for every collection mask: collectionMask ANDs the configured value with it, so bits
     * outside it are never collected, whatever the platform state says.
     */
    static final long DEFAULT_SIGNAL_MASK = 0x57FFFFFFFL;

    /**
     * Covers bits 0 through 24, every bit below SIGNAL_BIT_FS_TIME.
     */
    static final long SIGNAL_PROVEN_MASK = (1L << 25) - 1L;
    static final long SIGNAL_STAGED_MASK = 0x57E000000L;
    static final int SIGNAL_MASK_VERSION = 11;
    /**
     * Matches SIGNAL_BIT_ACCESSIBILITY, the highest bit index declared below.
     */
    static final int SIGNAL_MASK_HIGHEST_BIT = 34;
    /**
     * Bit indices into signalMask; each is tested as (mask >>> bit) & 1, so values must stay
     * within 0..63 of a long.
     */
    static final int SIGNAL_BIT_OAID = 0;
    static final int SIGNAL_BIT_ANDROID_ID = 2;
    static final int SIGNAL_BIT_SENSOR_WINDOWS = 18;
    static final int SIGNAL_BIT_MOTION_WINDOWS = 19;
    static final int SIGNAL_BIT_CANVAS_FP = 20;
    static final int SIGNAL_BIT_INSTALLED_APPS = 21;
    static final int SIGNAL_BIT_SENSOR_SUMMARY = 22;
    static final int SIGNAL_BIT_CAMERA_SUMMARY = 23;
    static final int SIGNAL_BIT_KEY_ATTESTATION = 24;
    static final int SIGNAL_BIT_FS_TIME = 25;
    static final int SIGNAL_BIT_FS_ID = 26;
    static final int SIGNAL_BIT_DISPLAY_UNIQUE_ID = 27;
    static final int SIGNAL_BIT_SELF_PATH = 28;
    static final int SIGNAL_BIT_SCREEN_LOCK = 29;
    static final int SIGNAL_BIT_BATTERY = 30;
    static final int SIGNAL_BIT_LSPOSED_SCOPE = 31;
    static final int SIGNAL_BIT_JAVA_HOOK_ENV = 32;
    static final int SIGNAL_BIT_MAPS_DATA_MODULE = 33;
    static final int SIGNAL_BIT_ACCESSIBILITY = 34;
    /**
     * Together with BEHAVIOR_SIGNAL_MASK, these bits are cleared by collectionMask unless
     * includeAll is true.
     */
    static final long OPTIONAL_INVENTORY_MASK = (1L << SIGNAL_BIT_SENSOR_SUMMARY) | (1L << SIGNAL_BIT_INSTALLED_APPS);
    static final long BEHAVIOR_SIGNAL_MASK = (1L << SIGNAL_BIT_SENSOR_WINDOWS)
            | (1L << SIGNAL_BIT_MOTION_WINDOWS);

    /**
     * Endpoint and asset settings; the constructor replaces null or empty values with the DEFAULT_
     * constants, so these are never empty.
     */
    final String baseUrl;
    final String resolvePath;
    final String enrichPath;
    final String assetPath;
    final String moduleName;
    /**
     * Feature switches taken as given; fromPlatformState defaults them all to false except the
     * sensor-window and click-marker switches, which default to true.
     */
    final boolean enabled;
    final boolean resolveEnabled;
    final boolean enrichEnabled;
    final boolean providerTouchEnabled;
    final boolean providerSensorWindowEnabled;
    final boolean providerClickMarkerEnabled;
    /**
     * Raw configured mask, stored unfiltered; privacy and inclusion filtering happen only when
     * collectionMask is applied at use.
     */
    final long signalMask;

    /**
     * Identity values sent to the server; the constructor turns null into an empty string, so the
     * serialisers never receive null for them.
     */
    final String mediaId;
    final String sdkVersion;
    final String gitCommit;
    final String oaid;
    final String oaidStatus;
    final String installId;
    final String adnId;

    /**
     * Same as collectionMask(configuredMask, false), so behaviour and optional inventory bits are
     * always dropped.
     */
    public static long collectionMask(long configuredMask) {
        return collectionMask(configuredMask, false);
    }

    /**
     * Derives the mask actually collected by clearing bits in stages. Each stage only removes
     * bits, so the result is always a subset of configuredMask. Example: with bit 21 (installed
     * apps) configured, includeAll false clears it at the second step; with includeAll true it
     * survives only if AndroidPrivacyPolicy.allowsInstalledApps() returns true.
     */
    public static long collectionMask(long configuredMask, boolean includeAll) {
        long mask = configuredMask & DEFAULT_SIGNAL_MASK;
        // Unless explicitly requested, behaviour windows and optional inventory signals are left out.
        if (!includeAll) mask &= ~(BEHAVIOR_SIGNAL_MASK | OPTIONAL_INVENTORY_MASK);
        // The privacy checks run even when includeAll is true, so policy always overrides an
        // explicit request.
        if (!AndroidPrivacyPolicy.allowsInstalledApps()) mask &= ~(1L << SIGNAL_BIT_INSTALLED_APPS);
        if (!AndroidPrivacyPolicy.allowsOaid()) mask &= ~(1L << SIGNAL_BIT_OAID);
        if (!AndroidPrivacyPolicy.allowsAndroidId()) mask &= ~(1L << SIGNAL_BIT_ANDROID_ID);
        // Sensor consent governs both the raw sensor windows and the sensor summary; motion
        // windows (bit 19) are not cleared here.
        if (!AndroidPrivacyPolicy.allowsSensor()) {
            mask &= ~(1L << SIGNAL_BIT_SENSOR_WINDOWS);
            mask &= ~(1L << SIGNAL_BIT_SENSOR_SUMMARY);
        }
        return mask;
    }

    /**
     * Reads one bit of the raw signalMask, without privacy filtering, so callers that send
     * identifiers check AndroidPrivacyPolicy separately. Java masks a long shift count to six
     * bits, so an index of 64 would read bit 0.
     */
    public boolean isSignalEnabled(int signalBit) {
        return ((signalMask >>> signalBit) & 1L) == 1L;
    }

    /**
     * Writes media id, SDK version, git commit and the filtered mask, in that order. The receiving
     * side depends on this order. The mask goes through the single-argument collectionMask, so
     * behaviour and optional inventory bits are never advertised here.
     */
    public byte[] toInitBytes() {
        return new Codec.Writer()
                .writeStr(mediaId)
                .writeStr(sdkVersion)
                .writeStr(gitCommit)
                .writeU64(collectionMask(signalMask))
                .finish();
    }

    public String toResolveJson() {
        JSONObject payload = new JSONObject();
        try {
            // OAID and its status are sent only when both the signal bit and the privacy policy
            // allow it; otherwise both keys are absent.
            if (isSignalEnabled(SIGNAL_BIT_OAID) && AndroidPrivacyPolicy.allowsOaid()) {
                putNonEmpty(payload, "oaid", oaid);
                putNonEmpty(payload, "oaid_status", oaidStatus);
            }
            // Empty identifiers are left out rather than sent as empty strings. A config with no
            // device ids therefore yields only ionia_request_path, which the constructor keeps
            // non-empty.
            putNonEmpty(payload, "app_install_id", installId);
            putNonEmpty(payload, "adn_id", adnId);
            putNonEmpty(payload, "ionia_request_path", resolvePath);
        } catch (JSONException ignored) {
            return "{}";
        }
        return payload.toString();
    }

    /**
     * Convenience form that passes an empty string as payloadB.
     */
    public byte[] toEnrichInput(
            int eventKind,
            int action,
            long timestampMs,
            byte[] payloadA,
            String token,
            long requestNonce
    ) {
        return toEnrichInput(eventKind, action, timestampMs, payloadA, token, requestNonce, "");
    }

    /**
     * Builds the binary enrich record, whose field order is fixed and must match the decoder. A
     * null payloadA is written as a zero-length byte field. The OAID fields become empty strings
     * when the OAID bit or the policy forbids them, so the record always has the same number of
     * fields.
     */
    public byte[] toEnrichInput(
            int eventKind,
            int action,
            long timestampMs,
            byte[] payloadA,
            String token,
            long requestNonce,
            String payloadB
    ) {
        byte[] resolvedPayload = payloadA == null ? new byte[0] : payloadA;
        boolean oaidEnabled = isSignalEnabled(SIGNAL_BIT_OAID) && AndroidPrivacyPolicy.allowsOaid();
        String resolvedOaid = oaidEnabled ? oaid : "";
        String resolvedOaidStatus = oaidEnabled ? oaidStatus : "";

        return new Codec.Writer()
                .writeStr("")
                .writeU32(eventKind)
                .writeU32(action)
                .writeU64(timestampMs)
                .writeStr(resolvedOaid)
                .writeStr(resolvedOaidStatus)
                .writeStr(installId)
                .writeStr(adnId)
                .writeBytes(resolvedPayload)
                .writeStr(token)
                .writeU64(requestNonce)
                .writeStr(enrichPath)
                .writeStr(payloadB)
                .finish();
    }

    /**
     * Skips null and zero-length values; whitespace-only strings are still written.
     */
    private static void putNonEmpty(JSONObject payload, String key, String value) throws JSONException {
        if (value != null && value.length() != 0) {
            payload.put(key, value);
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Falls back only on null or zero length; whitespace-only values pass, unlike in
     * configuredString.
     */
    private static String nonEmpty(String value, String defaultValue) {
        return value == null || value.length() == 0 ? defaultValue : value;
    }

    /**
     * A null state is treated as an empty object, so every setting takes its default. Device
     * identifiers are not set here, so they stay empty strings until withDeviceIds supplies them.
     */
    public static IoniaIdentityConfig fromPlatformState(long appId, JSONObject state) {
        JSONObject module = state == null ? new JSONObject() : state;
        return new Builder()
                .enabled(module.optBoolean("enabled", false))
                .resolveEnabled(module.optBoolean("resolve_enabled", false))
                .enrichEnabled(module.optBoolean("enrich_enabled", false))
                .providerTouchEnabled(module.optBoolean("provider_touch_enabled", false))
                .providerSensorWindowEnabled(module.optBoolean("provider_sensor_window_enabled", true))
                .providerClickMarkerEnabled(module.optBoolean("provider_click_marker_enabled", true))
                .baseUrl(configuredString(module, "base_url", DEFAULT_BASE_URL))
                .resolvePath(configuredString(module, "resolve_path", DEFAULT_RESOLVE_PATH))
                .enrichPath(configuredString(module, "enrich_path", DEFAULT_ENRICH_PATH))
                .assetPath(configuredString(module, "asset_path", DEFAULT_ASSET_PATH))
                .moduleName(configuredString(module, "module_name", DEFAULT_MODULE_NAME))
                .signalMask(module.optLong("signal_mask", DEFAULT_SIGNAL_MASK))
                .sdkVersion("5.3.0.1")
                .gitCommit("701abba51")
                .mediaId(String.valueOf(appId))
                .build();
    }

    /**
     * Falls back to the default for an absent key and also for a blank or whitespace-only value;
     * for example, a base_url of "  " yields DEFAULT_BASE_URL. A non-blank value is kept
     * untrimmed.
     */
    private static String configuredString(JSONObject module, String key, String defaultValue) {
        String value = module.optString(key, defaultValue);
        return value == null || value.trim().length() == 0 ? defaultValue : value;
    }

    /**
     * Returns a new instance with the four device identifiers replaced and every other field
     * copied; the original is unchanged. Any field added to the class must also be copied here and
     * in withSignalMask, or it silently resets to its Builder default.
     */
    public IoniaIdentityConfig withDeviceIds(String newOaid, String newOaidStatus, String newInstallId, String newAdnId) {
        return new Builder()
                .mediaId(mediaId)
                .sdkVersion(sdkVersion)
                .gitCommit(gitCommit)
                .oaid(newOaid, newOaidStatus)
                .installId(newInstallId)
                .adnId(newAdnId)
                .baseUrl(baseUrl)
                .resolvePath(resolvePath)
                .enrichPath(enrichPath)
                .assetPath(assetPath)
                .moduleName(moduleName)
                .enabled(enabled)
                .resolveEnabled(resolveEnabled)
                .enrichEnabled(enrichEnabled)
                .providerTouchEnabled(providerTouchEnabled)
                .providerSensorWindowEnabled(providerSensorWindowEnabled)
                .providerClickMarkerEnabled(providerClickMarkerEnabled)
                .signalMask(signalMask)
                .build();
    }

    /**
     * Copy with only signalMask replaced; the new mask is stored raw and filtered later by
     * collectionMask.
     */
    public IoniaIdentityConfig withSignalMask(long newSignalMask) {
        return new Builder()
                .mediaId(mediaId)
                .sdkVersion(sdkVersion)
                .gitCommit(gitCommit)
                .oaid(oaid, oaidStatus)
                .installId(installId)
                .adnId(adnId)
                .baseUrl(baseUrl)
                .resolvePath(resolvePath)
                .enrichPath(enrichPath)
                .assetPath(assetPath)
                .moduleName(moduleName)
                .enabled(enabled)
                .resolveEnabled(resolveEnabled)
                .enrichEnabled(enrichEnabled)
                .providerTouchEnabled(providerTouchEnabled)
                .providerSensorWindowEnabled(providerSensorWindowEnabled)
                .providerClickMarkerEnabled(providerClickMarkerEnabled)
                .signalMask(newSignalMask)
                .build();
    }

    /**
     * Normalises builder values: identifier strings become non-null, endpoint strings fall back to
     * their defaults, and flags and mask are copied unchanged.
     */
    private IoniaIdentityConfig(Builder builder) {
        this.mediaId = safe(builder.mediaId);
        this.sdkVersion = safe(builder.sdkVersion);
        this.gitCommit = safe(builder.gitCommit);
        this.oaid = safe(builder.oaid);
        this.oaidStatus = safe(builder.oaidStatus);
        this.installId = safe(builder.installId);
        this.adnId = safe(builder.adnId);

        this.baseUrl = nonEmpty(builder.baseUrl, DEFAULT_BASE_URL);
        this.resolvePath = nonEmpty(builder.resolvePath, DEFAULT_RESOLVE_PATH);
        this.enrichPath = nonEmpty(builder.enrichPath, DEFAULT_ENRICH_PATH);
        this.assetPath = nonEmpty(builder.assetPath, DEFAULT_ASSET_PATH);
        this.moduleName = nonEmpty(builder.moduleName, DEFAULT_MODULE_NAME);
        this.enabled = builder.enabled;
        this.resolveEnabled = builder.resolveEnabled;
        this.enrichEnabled = builder.enrichEnabled;
        this.providerTouchEnabled = builder.providerTouchEnabled;
        this.providerSensorWindowEnabled = builder.providerSensorWindowEnabled;
        this.providerClickMarkerEnabled = builder.providerClickMarkerEnabled;
        this.signalMask = builder.signalMask;
    }

    /**
     * Mutable staging for the constructor. Unset strings stay null until the constructor
     * normalises them, and booleans default to false.
     */
    public static final class Builder {
        private String mediaId;
        private String sdkVersion;
        private String gitCommit;
        private String oaid;
        private String oaidStatus;
        private String installId;
        private String adnId;
        private String baseUrl;
        private String resolvePath;
        private String enrichPath;
        private String assetPath;
        private String moduleName;
        private boolean enabled;
        private boolean resolveEnabled;
        private boolean enrichEnabled;
        private boolean providerTouchEnabled;
        private boolean providerSensorWindowEnabled;
        private boolean providerClickMarkerEnabled;
        /**
         * Defaults to the full built-in mask, so a Builder without a signalMask(...) call enables
         * every signal the ceiling permits.
         */
        private long signalMask = DEFAULT_SIGNAL_MASK;

        public Builder mediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder sdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public Builder gitCommit(String gitCommit) {
            this.gitCommit = gitCommit;
            return this;
        }

        /**
         * OAID and its status are set together because the serialisers always write or omit them
         * as a pair.
         */
        public Builder oaid(String oaid, String oaidStatus) {
            this.oaid = oaid;
            this.oaidStatus = oaidStatus;
            return this;
        }

        public Builder installId(String installId) {
            this.installId = installId;
            return this;
        }

        public Builder adnId(String adnId) {
            this.adnId = adnId;
            return this;
        }

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder resolvePath(String resolvePath) {
            this.resolvePath = resolvePath;
            return this;
        }

        public Builder enrichPath(String enrichPath) {
            this.enrichPath = enrichPath;
            return this;
        }

        public Builder assetPath(String assetPath) {
            this.assetPath = assetPath;
            return this;
        }

        public Builder moduleName(String moduleName) {
            this.moduleName = moduleName;
            return this;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder resolveEnabled(boolean resolveEnabled) {
            this.resolveEnabled = resolveEnabled;
            return this;
        }

        public Builder enrichEnabled(boolean enrichEnabled) {
            this.enrichEnabled = enrichEnabled;
            return this;
        }

        public Builder providerTouchEnabled(boolean providerTouchEnabled) {
            this.providerTouchEnabled = providerTouchEnabled;
            return this;
        }

        public Builder providerSensorWindowEnabled(boolean providerSensorWindowEnabled) {
            this.providerSensorWindowEnabled = providerSensorWindowEnabled;
            return this;
        }

        public Builder providerClickMarkerEnabled(boolean providerClickMarkerEnabled) {
            this.providerClickMarkerEnabled = providerClickMarkerEnabled;
            return this;
        }

        public Builder signalMask(long signalMask) {
            this.signalMask = signalMask;
            return this;
        }

        public IoniaIdentityConfig build() {
            return new IoniaIdentityConfig(this);
        }
    }
}
