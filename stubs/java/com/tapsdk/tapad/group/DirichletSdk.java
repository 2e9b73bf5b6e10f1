// Stand-in for the ad network SDK's entry point (the ad network is not rebuilt): init answers its
// listener exactly once on the main thread; global settings are kept and copied into each loaded ad.
// reset() puts every switch of the stand-in back.
package com.tapsdk.tapad.group;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.group.ads.z;

import java.util.HashMap;
import java.util.Map;

public final class DirichletSdk {
    public interface InitListener {
        void onInitSuccess();

        void onInitFail(int code, String message);
    }

    private static final Map<String, String> settings = new HashMap<>();

    private DirichletSdk() {
    }

    public static void init(Context context, DirichletAdConfig adConfig, InitListener listener) {
        post(listener::onInitSuccess);
    }

    public static synchronized void putMediaGlobalSettings(String key, String value) {
        settings.put(key, value);
    }

    public static synchronized Map<String, String> settings() {
        return new HashMap<>(settings);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static synchronized void reset() {
        settings.clear();
        DirichletAdNative.loadError = 0;
        z.showFails = false;
        z.rewards = true;
        z.closes = true;
    }
}
