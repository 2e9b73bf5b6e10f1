// Stand-in for the SDK compliance (anti-addiction) module and its service (not served): startup
// starts the player's play session and answers every registered callback with 500 (may play),
// exit ends it and answers 1000 (exited). getRemainingTime counts down one hour of play from startup,
// in seconds (0 with no session).
package com.taptap.sdk.compliance;

import android.app.Activity;
import android.os.SystemClock;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TapTapCompliance {
    static final int ALLOWED_SECONDS = 3600;
    private static final List<TapTapComplianceCallback> callbacks = new CopyOnWriteArrayList<>();
    private static long startedAt = -1;
    private static String openId;

    private TapTapCompliance() {
    }

    public static void registerComplianceCallback(TapTapComplianceCallback callback) {
        callbacks.add(callback);
    }

    public static void startup(Activity activity, String userId) {
        openId = userId;
        startedAt = SystemClock.elapsedRealtime();
        answer(500, Map.of("openId", userId));
    }

    public static void exit() {
        if (startedAt < 0) return;
        startedAt = -1;
        answer(1000, Map.of("openId", openId));
    }

    public static int getRemainingTime() {
        if (startedAt < 0) return 0;
        long played = (SystemClock.elapsedRealtime() - startedAt) / 1000;
        return (int) Math.max(0, ALLOWED_SECONDS - played);
    }

    private static void answer(int code, Map<String, ?> extra) {
        for (TapTapComplianceCallback callback : callbacks) callback.onComplianceResult(code, extra);
    }
}
