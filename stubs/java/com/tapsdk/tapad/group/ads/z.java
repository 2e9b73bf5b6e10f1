// Stand-in for the ad network SDK's reward-video impl (the ad network is not rebuilt): valid while loaded,
// unshown, undestroyed and younger than 30 minutes; show posts onAdShow, onRewardVerify (the request's
// reward) and onAdClose. A test's own showFails, rewards=false or closes=false changes what a show does.
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tapsdk.tapad.group.DirichletAdRequest;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class z {
    private static final long TTL_MS = 30L * 60L * 1000L;
    public static boolean showFails, rewards = true, closes = true;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final DirichletAdRequest request;
    private final long loadedAt = SystemClock.uptimeMillis();
    private boolean shown, destroyed;
    WeakReference<DirichletRewardVideoAd> f;
    DirichletRewardVideoAd.RewardAdInteractionListener w;

    public z(DirichletAdRequest request) {
        this.request = request;
    }

    void b() {
        destroyed = true;
        w = null;
    }

    Map<String, Object> c() {
        return new HashMap<>();
    }

    boolean j() {
        return !shown && !destroyed && SystemClock.uptimeMillis() - loadedAt < TTL_MS;
    }

    void a(long ecpm, String adnId, String adnPlatform) {
    }

    void a(long ecpm) {
    }

    void b(Activity activity) {
        if (showFails) throw new IllegalStateException("show failed");
        if (!j()) return;
        shown = true;
        boolean ok = rewards, close = closes;
        main.post(() -> {
            if (w != null) w.onAdShow();
            if (w != null) w.onRewardVerify(ok, request.rewardAmount, request.rewardName, 0, UUID.randomUUID().toString());
            if (w != null && close) w.onAdClose();
        });
    }
}
