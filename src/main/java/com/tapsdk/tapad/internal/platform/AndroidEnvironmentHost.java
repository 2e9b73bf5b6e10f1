/*
 * Gathers Android device facts for ad requests and returns them as JSON from snapshot: visible
 * user packages, a network-provider location, Wi-Fi BSSID/SSID and the sensor list. Each fact is
 * gated by AndroidPrivacyPolicy and runtime permissions. prefetch starts asynchronous work: a
 * package query through IoniaIdentityManager, and location updates posted to the main looper. The
 * results land in volatile fields that a later snapshot call reads without waiting. The generation
 * counters are bumped on policy changes and on release, so callbacks already in flight drop stale
 * results.
 */
package com.tapsdk.tapad.internal.platform;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.internal.ionia.IoniaIdentityManager;
import com.tapsdk.tapad.internal.ionia.IoniaInstalledApps;
import com.tapsdk.tapad.internal.runtime.AndroidDeviceFacts;
import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;
import com.tapsdk.tapad.internal.utils.PermissionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AndroidEnvironmentHost {
    /**
     * Upper bound on how long one LocationRefresh listens before its timeout Runnable stops it.
     */
    private static final long LOCATION_TIMEOUT_MS = 15_000;
    /**
     * Five minutes: from rejects older wall-clock fixes, and isFresh drops any snapshot older than
     * this.
     */
    private static final long LOCATION_MAX_AGE_MS = 5 * 60 * 1000;

    /**
     * Applied after sorting, so the cut keeps the alphabetically first names.
     */
    private static final int MAX_VISIBLE_USER_PACKAGES = 512;
    private static final int MAX_PACKAGE_NAME_CHARS = 256;

    /**
     * Static so the static identifier helpers and every host instance use the controller given to
     * bindAdnController.
     */
    private static volatile TapAdCustomController adnController;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Application context, or null; every collector returns early or empty when it is null.
     */
    private final Context context;
    /**
     * Allows one installed-apps query at a time; cleared in the query callback or when starting
     * the query throws.
     */
    private final AtomicBoolean packageQueryRunning = new AtomicBoolean();

    /**
     * Bumped on every policy change; a package result is discarded if this value moved since its
     * query began.
     */
    private final AtomicLong privacyGeneration = new AtomicLong();
    /**
     * Kept in a field so release can remove the same instance it registered.
     */
    private final Runnable privacyChanged = this::invalidatePrivateFacts;
    /**
     * Bumped by invalidateLocation; queued prefetches, running refreshes and stored snapshots
     * carry the value they started under and are ignored once it moves on.
     */
    private final AtomicLong locationGeneration = new AtomicLong();
    /**
     * Throttles package queries: begin with the collection interval hands out a ticket, and a zero
     * ticket is treated as no attempt to run.
     */
    private final com.tapsdk.tapad.internal.runtime.PrivacyFactCache<Boolean> packageAttempts =
            new com.tapsdk.tapad.internal.runtime.PrivacyFactCache<>();
    /**
     * Same throttle for location refreshes; its ticket is completed by LocationRefresh.stop.
     */
    private final com.tapsdk.tapad.internal.runtime.PrivacyFactCache<Boolean> locationAttempts =
            new com.tapsdk.tapad.internal.runtime.PrivacyFactCache<>();

    /**
     * Last BSSID read by collectWifi, rate-limited by the collection interval and served while
     * throttled.
     */
    private final com.tapsdk.tapad.internal.runtime.PrivacyFactCache<String> bssidCache =
            new com.tapsdk.tapad.internal.runtime.PrivacyFactCache<>();

    private final com.tapsdk.tapad.internal.runtime.PrivacyFactCache<String> ssidCache =
            new com.tapsdk.tapad.internal.runtime.PrivacyFactCache<>();

    /**
     * Sensor list loaded by collectSensorInfo through read.
     */
    private final com.tapsdk.tapad.internal.runtime.PrivacyFactCache<JSONArray> sensorCache =
            new com.tapsdk.tapad.internal.runtime.PrivacyFactCache<>();
    private volatile boolean released;
    /**
     * Replaced as a whole object, so readers always see a matching access version and name list.
     */
    private volatile PackageSnapshot packageSnapshot = PackageSnapshot.EMPTY;
    /**
     * Written by LocationRefresh.cache on the main thread; read by snapshot, which may run on
     * another thread.
     */
    private volatile LocationSnapshot latestLocation;
    private LocationManager locationManager;
    /**
     * Non-null while a location request is active, which blocks prefetchLocationOnMain from
     * starting a second one.
     */
    private LocationRefresh locationRefresh;

    /**
     * Also hands the controller to AndroidPrivacyPolicy.configure, so the policy and the
     * device-fact helpers use the same controller.
     */
    public static void bindAdnController(TapAdCustomController controller) {
        adnController = controller;
        AndroidPrivacyPolicy.configure(controller);
    }

    public AndroidEnvironmentHost(Context context) {
        // Registers privacyChanged so invalidatePrivateFacts runs on policy callbacks; release
        // must be called to remove it.
        this.context = context == null ? null : context.getApplicationContext();
        AndroidPrivacyPolicy.addListener(privacyChanged);
    }

    public static JSONObject collectAdRequestIdentifiers(Context context) {
        return AndroidDeviceFacts.collectAdRequestIdentifiers(context, adnController);
    }

    /**
     * Returns an empty list for a null or non-OK result. Otherwise it skips system apps and names
     * that are null, blank or longer than 256 characters, removes duplicates and sorts. Example:
     * user apps "b", "a", "a" plus one system app give the unmodifiable list ["a", "b"].
     */
    public static List<String> visibleUserPackageNames(IoniaInstalledApps.Result result) {
        if (result == null || result.status != IoniaInstalledApps.Status.OK) {
            return Collections.emptyList();
        }
        Set<String> packages = new LinkedHashSet<>();
        for (IoniaInstalledApps.App app : result.apps) {
            if (app.systemApp) {
                continue;
            }
            String packageName = app.packageName;
            if (packageName == null || packageName.trim().isEmpty()
                    || packageName.length() > MAX_PACKAGE_NAME_CHARS) {
                continue;
            }
            // Whitespace-only names are excluded, but a valid name is added untrimmed.
            packages.add(app.packageName);
        }
        List<String> output = new ArrayList<>(packages);
        Collections.sort(output);
        if (output.size() > MAX_VISIBLE_USER_PACKAGES) {
            // Copies the sublist so the result does not keep a view of the longer list.
            output = new ArrayList<>(output.subList(0, MAX_VISIBLE_USER_PACKAGES));
        }
        return Collections.unmodifiableList(output);
    }

    /**
     * Immutable, validated network fix. It is tagged with the location generation and the
     * permission level it was captured under, so it can be rejected after either changes.
     */
    public static final class LocationSnapshot {
        final double latitude;
        final double longitude;
        final double accuracy;
        /**
         * Measured on the SystemClock.elapsedRealtime timeline rather than wall time, so isFresh
         * is unaffected by clock changes.
         */
        final long measuredAtMs;
        final long generation;
        final int permissionLevel;

        public LocationSnapshot(
                Location location, long measuredAtMs, long generation, int permissionLevel) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            // A fix without accuracy is reported as 0.
            accuracy = location.hasAccuracy() ? location.getAccuracy() : 0;
            this.measuredAtMs = measuredAtMs;
            this.generation = generation;
            this.permissionLevel = permissionLevel;
        }

        /**
         * Returns null unless the fix comes from the network provider, has in-range coordinates,
         * and has finite, non-negative accuracy when accuracy is present. Its time comes from
         * elapsedRealtimeNanos when that is positive. Otherwise it is derived from the wall-clock
         * age: a fix 60000 ms old, with elapsedRealtime at 1000000, gives measuredAtMs 940000.
         */
        public static LocationSnapshot from(
                Location location, long generation, int permissionLevel) {
            if (location == null || !LocationManager.NETWORK_PROVIDER.equals(location.getProvider())
                    || Double.isNaN(location.getLatitude()) || Math.abs(location.getLatitude()) > 90
                    || Double.isNaN(location.getLongitude()) || Math.abs(location.getLongitude()) > 180
                    || location.hasAccuracy() && (Float.isNaN(location.getAccuracy())
                    || Float.isInfinite(location.getAccuracy()) || location.getAccuracy() < 0)) {
                return null;
            }
            long elapsedRealtime = SystemClock.elapsedRealtime();
            long measuredAtMs;
            if (location.getElapsedRealtimeNanos() < 0) {
                return null;
            }
            // A positive timestamp later than the current elapsed-realtime nanos is rejected as
            // being in the future.
            if (location.getElapsedRealtimeNanos() > 0) {
                if (location.getElapsedRealtimeNanos() > SystemClock.elapsedRealtimeNanos()) {
                    return null;
                }
                // Nanoseconds to milliseconds, for example 2500000000 ns becomes 2500 ms.
                measuredAtMs = location.getElapsedRealtimeNanos() / 1_000_000;
            } else {
                long nowWall = System.currentTimeMillis();
                // Wall-clock times that are zero, negative or in the future are rejected.
                if (location.getTime() <= 0 || location.getTime() > nowWall) {
                    return null;
                }
                long age = nowWall - location.getTime();
                if (age > LOCATION_MAX_AGE_MS) {
                    return null;
                }
                measuredAtMs = elapsedRealtime - age;
            }
            LocationSnapshot snapshot = new LocationSnapshot(
                    location, measuredAtMs, generation, permissionLevel);
            // The final isFresh check also drops elapsed-realtime fixes older than five minutes,
            // which the branch above never checks.
            return snapshot.isFresh() ? snapshot : null;
        }

        /**
         * True only for ages from 0 to 300000 ms inclusive; a measurement time in the future
         * yields a negative age and false.
         */
        public boolean isFresh() {
            long age = SystemClock.elapsedRealtime() - measuredAtMs;
            return age >= 0 && age <= LOCATION_MAX_AGE_MS;
        }

        /**
         * Only coordinates and accuracy leave the host; generation and permission level stay
         * internal.
         */
        public JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("lat", latitude)
                    .put("lng", longitude)
                    .put("accuracy", accuracy);
        }
    }

    public static final class PackageSnapshot {
        /**
         * Version 0 never matches in currentUserPackages, so EMPTY never yields names.
         */
        static final PackageSnapshot EMPTY = new PackageSnapshot(0, Collections.emptyList());

        final long accessVersion;
        final List<String> names;

        public PackageSnapshot(long accessVersion, List<String> names) {
            this.accessVersion = accessVersion;
            this.names = names;
        }
    }

    /**
     * Returns false only when there is no context, no options, or the host is released. Non-ad
     * requests prefetch nothing. When installed apps are forbidden, the cached list and its
     * throttle are cleared even if packages were not requested. A location prefetch is posted to
     * the main thread together with the current generation.
     */
    public boolean prefetch(JSONObject options) {
        if (context == null || options == null || released) {
            return false;
        }
        if (!isAdRequest(options)) {
            return true;
        }
        if (options.optBoolean("installed_packages", false)
                && AndroidPrivacyPolicy.allowsInstalledApps()) {
            prefetchPackages();
        } else if (!AndroidPrivacyPolicy.allowsInstalledApps()) {
            packageSnapshot = PackageSnapshot.EMPTY;
            packageAttempts.invalidate();
        }
        if (!locationAllowed()) {
            invalidateLocation();
        } else if (options.optBoolean("location", false)) {
            long generation = locationGeneration.get();
            mainHandler.post(() -> {
                // Drops the queued prefetch if an invalidation happened between posting and
                // running.
                if (generation == locationGeneration.get()) {
                    prefetchLocationOnMain();
                }
            });
        }
        return true;
    }

    /**
     * Builds output from cached facts only and never waits for prefetch work. adn_request_facts is
     * answered for both ad and bootstrap requests, and isAdRequest chooses which collector runs.
     * Every other key is added only for ad requests.
     */
    public JSONObject snapshot(JSONObject options) throws JSONException {
        JSONObject output = new JSONObject();
        if (options == null || released) {
            return output;
        }
        if (options.optBoolean("adn_request_facts", false)) {
            output.put(
                    "adn_request_facts",
                    isAdRequest(options)
                            ? AndroidDeviceFacts.collectAdnRequestFacts(context, adnController)
                            : AndroidDeviceFacts.collectAdnBootstrapRequestFacts(
                            context, adnController));
        }
        if (!isAdRequest(options)) {
            return output;
        }
        if (options.optBoolean("installed_packages", false)
                && AndroidPrivacyPolicy.allowsInstalledApps()) {
            // Empty array unless the stored names match the current installed-apps access version.
            output.put("installed_packages", new JSONArray(currentUserPackages()));
        }
        if (!locationAllowed()) {
            invalidateLocation();
        } else if (options.optBoolean("location", false)) {
            LocationSnapshot location = latestLocation;
            // geo is emitted only for a fresh fix from the current generation, captured at a
            // permission level no higher than the one granted now. Example: a fix captured with
            // fine permission (level 2) is withheld once only coarse (level 1) remains.
            if (location != null && location.generation == locationGeneration.get()
                    && location.isFresh()
                    && location.permissionLevel <= locationPermissionLevel()
                    && locationAllowed()) {
                output.put("geo", location.toJson());
            } else if (latestLocation == location) {
                latestLocation = null;
            }
        }
        collectWifi(options, output);
        if (options.optBoolean("sensors", false) && AndroidPrivacyPolicy.allowsSensor()) {
            // read gets a still-allowed check, the collection interval and collectSensorInfo as
            // its loader, so it may return a previously cached list.
            JSONArray sensors = sensorCache.read(
                    () -> !released && AndroidPrivacyPolicy.allowsSensor(),
                    AndroidPrivacyPolicy.collectionIntervalMs(),
                    this::collectSensorInfo);
            // The policy is checked again because it may have changed while the list was loading.
            if (AndroidPrivacyPolicy.allowsSensor() && sensors != null && sensors.length() > 0) {
                output.put("sensors", sensors);
            }
        }
        return output;
    }

    public static void refreshAdRequestIdentifierCache(Context context) {
        AndroidDeviceFacts.refreshAdRequestIdentifierCache(context, adnController);
    }

    public void release() {
        // released is set first so callbacks in flight and later checks see it. Because released
        // is true, invalidatePrivateFacts then clears every cache.
        released = true;
        AndroidPrivacyPolicy.removeListener(privacyChanged);
        invalidatePrivateFacts();
    }

    private boolean locationAllowed() {
        // Coarse permission is enough to collect; fine permission only raises the recorded level.
        return !released && context != null && AndroidPrivacyPolicy.allowsLocation()
                && PermissionUtil.checkPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * 2 for fine, 1 for coarse, 0 for none or no context; snapshots and refreshes compare against
     * this to detect a downgrade.
     */
    private int locationPermissionLevel() {
        if (context == null) {
            return 0;
        }
        if (PermissionUtil.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return 2;
        }
        if (PermissionUtil.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return 1;
        }
        return 0;
    }

    /**
     * Runs on the main thread and starts at most one refresh, skipping when one is active or the
     * throttle gives ticket 0. It seeds from the last known network fix and then requests updates.
     * The refresh stops on an accepted fix, on the provider being disabled, on timeout or on
     * invalidation.
     */
    private void prefetchLocationOnMain() {
        if (!locationAllowed()) {
            invalidateLocation();
            return;
        }
        if (locationRefresh != null) {
            return;
        }
        long ticket = locationAttempts.begin(AndroidPrivacyPolicy.collectionIntervalMs());
        if (ticket == 0) {
            return;
        }
        LocationRefresh refresh = new LocationRefresh(
                ticket, locationGeneration.get(), locationPermissionLevel());
        // Stored before any system call so allowed() matches this refresh and stop() completes the
        // ticket on every early exit.
        locationRefresh = refresh;
        try {
            if (locationManager == null) {
                locationManager = (LocationManager) context.getSystemService(
                        Context.LOCATION_SERVICE);
            }
            if (locationManager == null) {
                refresh.stop();
                return;
            }
            if (!refresh.allowed() || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                refresh.stop();
                return;
            }
            try {
                // cache's result is ignored: updates are requested even when the last known fix
                // was accepted.
                refresh.cache(locationManager.getLastKnownLocation(
                        LocationManager.NETWORK_PROVIDER));
            } catch (Throwable ignored) {
            }
            if (!refresh.allowed()) {
                refresh.stop();
                return;
            }
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    0,
                    0,
                    refresh,
                    Looper.getMainLooper());
            // The timeout is scheduled only if this refresh is still current after registration.
            if (locationRefresh == refresh) {
                mainHandler.postDelayed(refresh.timeout, LOCATION_TIMEOUT_MS);
            }
        } catch (Throwable ignored) {
            // stop completes the ticket and unregisters, so a failure does not leave a request
            // active.
            refresh.stop();
        }
    }

    /**
     * currentUserPackages is called first to drop a snapshot whose access version is stale. An
     * access version of 0 skips the query. Both the query's predicate and its callback require an
     * unchanged release state, privacy generation and access version. The ticket completes with
     * true even when a result is discarded, and with false only if starting the query throws.
     */
    private void prefetchPackages() {
        if (released || !AndroidPrivacyPolicy.allowsInstalledApps()) {
            return;
        }
        IoniaIdentityManager manager = IoniaIdentityManager.getInstance();
        currentUserPackages();
        long accessVersion = manager.installedAppsAccessVersion();
        if (accessVersion == 0 || !packageQueryRunning.compareAndSet(false, true)) {
            return;
        }
        long ticket = packageAttempts.begin(AndroidPrivacyPolicy.collectionIntervalMs());
        if (ticket == 0) {
            // No query was started, so the running flag is released here.
            packageQueryRunning.set(false);
            return;
        }
        long generation = privacyGeneration.get();
        try {
            manager.collectInstalledApps(
                    () -> !released && generation == privacyGeneration.get()
                            && accessVersion == manager.installedAppsAccessVersion(),
                    result -> {
                        try {
                            if (released || generation != privacyGeneration.get()
                                    || !AndroidPrivacyPolicy.allowsInstalledApps()
                                    || accessVersion != manager.installedAppsAccessVersion()) {
                                return;
                            }
                            packageSnapshot = new PackageSnapshot(
                                    accessVersion,
                                    visibleUserPackageNames(result));
                        } finally {
                            packageAttempts.complete(ticket, true);
                            packageQueryRunning.set(false);
                        }
                    });
        } catch (Throwable ignored) {
            packageAttempts.complete(ticket, false);
            packageQueryRunning.set(false);
        }
    }

    /**
     * Names are returned only for a nonzero access version equal to the snapshot's. Otherwise the
     * stale snapshot is reset, but only if the field still holds the object that was checked.
     */
    private List<String> currentUserPackages() {
        PackageSnapshot snapshot = packageSnapshot;
        long version = IoniaIdentityManager.getInstance().installedAppsAccessVersion();
        if (version != 0 && version == snapshot.accessVersion) {
            return snapshot.names;
        }
        if (packageSnapshot == snapshot) {
            packageSnapshot = PackageSnapshot.EMPTY;
        }
        return Collections.emptyList();
    }

    /**
     * Wi-Fi facts are read only when requested, allowed by policy, and both Wi-Fi-state and
     * fine-location permissions are granted; lacking either clears both caches. Each value has its
     * own throttle ticket, and the output always comes from the cache, so a throttled call reports
     * the earlier value.
     */
    private void collectWifi(JSONObject options, JSONObject output) {
        boolean wantBssid = options.optBoolean("wifi_bssid", false)
                && AndroidPrivacyPolicy.allowsBssid();
        boolean wantSsid = options.optBoolean("wifi_ssid", false)
                && AndroidPrivacyPolicy.allowsSsid();
        if (context == null || released || !wantBssid && !wantSsid) {
            return;
        }
        if (!PermissionUtil.checkPermission(
                context, Manifest.permission.ACCESS_WIFI_STATE)
                || !PermissionUtil.checkPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            bssidCache.invalidate();
            ssidCache.invalidate();
            return;
        }
        long bssidTicket = wantBssid
                ? bssidCache.begin(AndroidPrivacyPolicy.collectionIntervalMs()) : 0;
        long ssidTicket = wantSsid
                ? ssidCache.begin(AndroidPrivacyPolicy.collectionIntervalMs()) : 0;
        String bssid = null;
        String ssid = null;
        try {
            WifiManager wifiManager = bssidTicket != 0 || ssidTicket != 0
                    ? (WifiManager) context.getSystemService(Context.WIFI_SERVICE) : null;
            WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
            if (info != null && bssidTicket != 0 && AndroidPrivacyPolicy.allowsBssid()) {
                bssid = info.getBSSID();
                if (bssid == null || bssid.isEmpty()
                        || "02:00:00:00:00:00".equals(bssid)) {
                    bssid = null;
                }
            }
            if (info != null && ssidTicket != 0 && AndroidPrivacyPolicy.allowsSsid()) {
                ssid = info.getSSID();
                if (ssid == null || ssid.isEmpty() || "<unknown ssid>".equals(ssid)) {
                    ssid = null;
                } else if (ssid.length() > 1 && ssid.startsWith("\"")
                        && ssid.endsWith("\"")) {
                    // Surrounding quotes are stripped, for example "Home" in quotes becomes Home;
                    // the length check keeps a lone quote character out of substring.
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
            }
        } catch (Throwable ignored) {
        } finally {
            // Runs even after an exception, and each stored value is gated again by the current
            // policy.
            bssidCache.complete(bssidTicket, AndroidPrivacyPolicy.allowsBssid() ? bssid : null);
            ssidCache.complete(ssidTicket, AndroidPrivacyPolicy.allowsSsid() ? ssid : null);
        }
        try {
            if (wantBssid && AndroidPrivacyPolicy.allowsBssid()) {
                // Putting a null cached value into a JSONObject leaves the key out.
                output.put("wifi_bssid", bssidCache.value());
            }
            if (wantSsid && AndroidPrivacyPolicy.allowsSsid()) {
                output.put("wifi_ssid", ssidCache.value());
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Returns at most 32 entries, with names and vendors cut to 128 characters. It stops early if
     * the sensor policy is revoked mid-loop, and returns whatever was collected before an
     * exception.
     */
    private JSONArray collectSensorInfo() {
        JSONArray sensors = new JSONArray();
        if (context == null || released || !AndroidPrivacyPolicy.allowsSensor()) {
            return sensors;
        }
        try {
            SensorManager sensorManager =
                    (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager == null) {
                return sensors;
            }
            List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
            if (sensorList == null) {
                return sensors;
            }
            for (Sensor sensor : sensorList) {
                if (sensor == null) {
                    continue;
                }
                if (sensors.length() >= 32 || !AndroidPrivacyPolicy.allowsSensor()) {
                    break;
                }
                sensors.put(new JSONObject()
                        .put("name", boundedName(sensor.getName()))
                        .put("vendor", boundedName(sensor.getVendor()))
                        .put("type", sensor.getType())
                        .put("version", sensor.getVersion())
                        .put("max_range", sensor.getMaximumRange())
                        .put("resolution", sensor.getResolution())
                        .put("power", sensor.getPower())
                        .put("min_delay", sensor.getMinDelay()));
            }
        } catch (Throwable ignored) {
        }
        return sensors;
    }

    private void invalidatePrivateFacts() {
        // Bumped on every call, so an in-flight package query is discarded even when installed
        // apps remain allowed; each cache is cleared only if its category is now forbidden or the
        // host is released.
        privacyGeneration.incrementAndGet();
        if (released || !AndroidPrivacyPolicy.allowsLocation()) {
            invalidateLocation();
        }
        if (released || !AndroidPrivacyPolicy.allowsInstalledApps()) {
            packageSnapshot = PackageSnapshot.EMPTY;
            packageAttempts.invalidate();
        }
        if (released || !AndroidPrivacyPolicy.allowsBssid()) {
            bssidCache.invalidate();
        }
        if (released || !AndroidPrivacyPolicy.allowsSsid()) {
            ssidCache.invalidate();
        }
        if (released || !AndroidPrivacyPolicy.allowsSensor()) {
            sensorCache.invalidate();
        }
    }

    private void invalidateLocation() {
        // Bumping the generation first makes queued prefetches, the active refresh and the stored
        // snapshot stale at once. The refresh itself is stopped on the main thread, where its
        // state lives. The generation comparison spares a refresh started after this invalidation.
        locationGeneration.incrementAndGet();
        latestLocation = null;
        locationAttempts.invalidate();
        mainHandler.post(() -> {
            LocationRefresh refresh = locationRefresh;
            if (refresh != null && refresh.generation != locationGeneration.get()) {
                refresh.stop();
            }
        });
    }

    /**
     * Requires adn_request_facts to be true. An explicit ad_request flag then decides. Without it,
     * the options must have schema_version equal to Integer 1, location equal to true, and a
     * Boolean installed_packages. Example: {adn_request_facts: true, schema_version: 1, location:
     * true, installed_packages: false} counts as an ad request.
     */
    private static boolean isAdRequest(JSONObject options) {
        if (!options.optBoolean("adn_request_facts", false)) {
            return false;
        }
        if (options.has("ad_request")) {
            return options.optBoolean("ad_request", false);
        }
        return Integer.valueOf(1).equals(options.opt("schema_version"))
                && Boolean.TRUE.equals(options.opt("location"))
                && options.opt("installed_packages") instanceof Boolean;
    }

    /**
     * Null becomes an empty string; longer values are cut to 128 characters.
     */
    private static String boundedName(String value) {
        if (value == null) {
            return "";
        }
        return value.substring(0, Math.min(128, value.length()));
    }

    /**
     * Listener for one location request, bound to the ticket, generation and permission level it
     * started with. As an inner class it reads the host's locationRefresh and latestLocation, and
     * it acts only while it is the stored refresh.
     */
    public final class LocationRefresh implements LocationListener {
        final long ticket;
        final long generation;
        final int permissionLevel;
        /**
         * A single Runnable instance, so the same object that is posted can later be removed.
         */
        final Runnable timeout = this::stop;

        public LocationRefresh(long ticket, long generation, int permissionLevel) {
            this.ticket = ticket;
            this.generation = generation;
            this.permissionLevel = permissionLevel;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (locationRefresh != this) {
                return;
            }
            if (!allowed()) {
                stop();
                return;
            }
            if (cache(location)) {
                stop();
            }
        }

        /**
         * Becomes false once this refresh is replaced, the generation moves on, location is
         * disallowed, or the permission falls below the level captured at start.
         */
        public boolean allowed() {
            return locationRefresh == this && generation == locationGeneration.get()
                    && locationAllowed()
                    && permissionLevel <= locationPermissionLevel();
        }

        /**
         * Stores the fix unless the previous snapshot is current, fresh, captured at no higher
         * permission level, and newer. Example: previous measured at 1000, new one at 900, so the
         * previous snapshot is kept. It still returns allowed(), so the caller stops in either
         * case.
         */
        public boolean cache(Location location) {
            if (!allowed()) {
                return false;
            }
            LocationSnapshot snapshot = LocationSnapshot.from(
                    location, generation, permissionLevel);
            if (snapshot == null || !allowed()) {
                return false;
            }
            LocationSnapshot previous = latestLocation;
            if (previous == null || previous.generation != generation || !previous.isFresh()
                    || previous.permissionLevel > permissionLevel
                    || snapshot.measuredAtMs >= previous.measuredAtMs) {
                latestLocation = snapshot;
            }
            // Re-checks after the write in case policy or permission changed meanwhile, and undoes
            // only its own write.
            if (!allowed() && latestLocation == snapshot) {
                latestLocation = null;
            }
            return allowed();
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            stop();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        /**
         * Always removes the pending timeout. Only the current refresh clears the field, completes
         * its ticket and unregisters from the location manager, so repeated calls do nothing more.
         */
        public void stop() {
            mainHandler.removeCallbacks(timeout);
            if (locationRefresh != this) {
                return;
            }
            locationRefresh = null;
            locationAttempts.complete(ticket, true);
            if (locationManager != null) {
                try {
                    locationManager.removeUpdates(this);
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
