/*
 * Gates each kind of device-data collection on two inputs: a collection policy parsed from a JSON
 * config, and the permissions reported by the host controller set through configure. The policy
 * lives in one atomically swapped PolicyState, so readers always see a matching mediation flag and
 * allow-list. Once a mediation policy is applied, only another mediation policy can replace it.
 * Changing the controller or flipping the OAID flag bumps a generation counter, which lets callers
 * discard OAID results fetched under older settings. Listeners run synchronously on the caller's
 * thread after configure and after every effective policy change.
 */
package com.tapsdk.tapad.internal.runtime;

import com.tapsdk.tapad.TapAdCustomController;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/** Resolves Android fingerprint/collection policy from the host controller and the collection config. */
public final class AndroidPrivacyPolicy {
    /**
     * The Throwable-guarded checks copy this into a local, so a concurrent configure cannot swap
     * it between the null test and the host calls.
     */
    private static volatile TapAdCustomController controller;
    /**
     * Starts as non-mediation with the DEFAULT policy, which has every flag on and a 60000 ms
     * interval. Until a config arrives, only the host grants limit collection.
     */
    private static final AtomicReference<PolicyState> state =
        new AtomicReference<>(new PolicyState(false, CollectionPolicy.DEFAULT));
    private static final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * Incremented whenever the controller reference changes or the OAID policy flag flips.
     */
    private static final AtomicLong oaidGeneration = new AtomicLong();

    private AndroidPrivacyPolicy() {
    }

    /** Adds a policy-change listener, de-duplicating repeated registrations. */
    public static void addListener(Runnable listener) {
        // addIfAbsent compares with equals, so registering the same Runnable twice keeps one entry
        // that runs once per change.
        if (listener != null) listeners.addIfAbsent(listener);
    }

    /** Returns whether the effective policy permits Android ID collection and the host grants it. */
    public static boolean allowsAndroidId() {
        TapAdCustomController host = controller;
        try {
            // Any Throwable thrown by a host callback is treated as a denial.
            return allowsAndroidId(host != null && host.isCanUseAndroidId());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Lets a caller that already holds the host grant apply only the policy gate; both must be
     * true.
     */
    public static boolean allowsAndroidId(boolean grantedByHost) {
        return grantedByHost && state.get().collection.androidId;
    }

    /** Returns whether the effective policy permits BSSID collection and the required host access. */
    public static boolean allowsBssid() {
        TapAdCustomController host = controller;
        try {
            // The policy flag is tested first, so a disabled policy never calls into the host.
            // BSSID then needs both the Wi-Fi state grant and the BSSID grant.
            return state.get().collection.bssid && host != null
                    && host.isCanUseWifiState()
                    && host.isCanUseBssid();
        } catch (Throwable ignored) { return false; }
    }

    /** Returns whether the effective policy permits installed-package collection and the required host access. */
    public static boolean allowsInstalledApps() {
        TapAdCustomController host = controller;
        try {
            return state.get().collection.installedApps && host != null && host.alist();
        } catch (Throwable ignored) { return false; }
    }

    /** Returns whether the effective policy permits location collection and the required host access. */
    public static boolean allowsLocation() {
        TapAdCustomController host = controller;
        try {
            return state.get().collection.location && host != null && host.isCanUseLocation();
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Needs only a configured controller and the policy flag. No host callback is made, so nothing
     * here is wrapped in a try.
     */
    public static boolean allowsOaid() {
        return controller != null && state.get().collection.oaid;
    }

    /**
     * Callers capture oaidGeneration() before an OAID lookup and pass it here. For example, a
     * caller captures 3, then configure swaps controllers and the counter becomes 4, so the late
     * result is refused even though OAID is still allowed.
     */
    public static boolean allowsOaidResult(long generation) {
        return generation == oaidGeneration.get() && allowsOaid();
    }

    /** Returns whether the effective policy permits sensor collection and the required host access. */
    public static boolean allowsSensor() {
        TapAdCustomController host = controller;
        try {
            return state.get().collection.sensor && host != null && host.isCanUseSensor();
        } catch (Throwable ignored) { return false; }
    }

    /** Returns whether the effective policy permits SSID reading and the required host access. */
    public static boolean allowsSsid() {
        TapAdCustomController host = controller;
        try {
            return state.get().collection.ssid && host != null
                    && host.isCanUseWifiState()
                    && host.isCanUseSsid();
        } catch (Throwable ignored) { return false; }
    }

    /**
     * An ADN policy takes effect only while no mediation policy is in force.
     */
    public static void applyAdnCollectionPolicy(JSONObject config) {
        updatePolicy(config, false);
    }

    /** Applies the collection policy as an ADN policy. */
    public static void applyCollectionPolicy(JSONObject config) {
        applyAdnCollectionPolicy(config);
    }

    public static void applyMediationCollectionPolicy(JSONObject config) {
        updatePolicy(config, true);
    }

    /** Returns the effective fingerprint collection interval in milliseconds. */
    public static long collectionIntervalMs() {
        return state.get().collection.intervalMs;
    }

    /** Stores the current custom-controller policy source. */
    public static void configure(TapAdCustomController nextController) {
        // Uses an identity comparison, so re-configuring with the same controller keeps the OAID
        // generation but still notifies listeners.
        if (controller != nextController) oaidGeneration.incrementAndGet();
        controller = nextController;
        notifyListeners();
    }

    private static void notifyListeners() {
        // Iterates a snapshot of the list, and each listener's Throwable is swallowed so one
        // failing listener cannot stop the rest.
        for (Runnable listener : listeners) {
            try { listener.run(); } catch (Throwable ignored) {}
        }
    }

    public static long oaidGeneration() {
        return oaidGeneration.get();
    }

    /** Removes a previously registered policy-change listener. */
    public static void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    private static void updatePolicy(JSONObject config, boolean mediation) {
        // Parsed once before the loop, so retries after a lost compareAndSet reuse the same
        // immutable policy.
        CollectionPolicy next = new CollectionPolicy(config);
        PolicyState current;
        do {
            current = state.get();
            // Returns without any change or notification when an ADN update meets a mediation
            // state, or when the mode and contents already match. For example, state (mediation,
            // X) ignores applyAdnCollectionPolicy(Y), but applyMediationCollectionPolicy(Y)
            // replaces it.
            if ((current.mediation && !mediation)
                    || (current.mediation == mediation && current.collection.sameAs(next))) {
                return;
            }
        } while (!state.compareAndSet(current, new PolicyState(mediation, next)));
        // current holds the state that the successful compareAndSet replaced, so the OAID
        // comparison is made against the policy that was live.
        if (current.collection.oaid != next.oaid) oaidGeneration.incrementAndGet();
        notifyListeners();
    }

    public static final class PolicyState {
        final boolean mediation;
        final CollectionPolicy collection;

        public PolicyState(boolean mediation, CollectionPolicy collection) {
            this.mediation = mediation;
            this.collection = collection;
        }
    }

    /** Immutable collection allow-list and cadence parsed from a collection config. */
    public static final class CollectionPolicy {
        static final CollectionPolicy DEFAULT = new CollectionPolicy(null);
        final boolean bssid;
        final boolean ssid;
        final boolean installedApps;
        final boolean sensor;
        final boolean location;
        final boolean androidId;
        final boolean oaid;
        final long intervalMs;

        public CollectionPolicy(JSONObject config) {
            bssid = enabled(config, "collect_bssid");
            ssid = enabled(config, "collect_ssid");
            installedApps = enabled(config, "collect_installed_apps");
            sensor = enabled(config, "collect_sensor");
            location = enabled(config, "collect_location");
            androidId = enabled(config, "collect_android_id");
            oaid = enabled(config, "collect_oaid");
            // Only Integer or Long values count. A Double such as 5000.0, a string, or a
            // non-positive number falls back to 60000 ms; for example, 30000 stays 30000 while -1
            // becomes 60000.
            Object value = config == null ? null : config.opt("collection_interval_ms");
            long interval = value instanceof Integer || value instanceof Long
                ? ((Number) value).longValue() : 0L;
            intervalMs = interval > 0L ? interval : 60_000L;
        }

        private static boolean enabled(JSONObject config, String name) {
            // A flag is on unless its key is present with a value other than Boolean.TRUE. A null
            // config or a missing key enables it, while false, the string "true" or JSON null
            // disables it.
            return config == null || !config.has(name) || Boolean.TRUE.equals(config.opt(name));
        }

        /**
         * Compares every field so updatePolicy can skip no-op updates; other must not be null.
         */
        public boolean sameAs(CollectionPolicy other) {
            return bssid == other.bssid && ssid == other.ssid
                && installedApps == other.installedApps && sensor == other.sensor
                && location == other.location && androidId == other.androidId
                && oaid == other.oaid && intervalMs == other.intervalMs;
        }
    }
}
