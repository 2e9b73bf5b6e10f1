// Stand-in for the ad network SDK's entry point (the ad network is not rebuilt): init answers its
// listener exactly once on the main thread; global settings change nothing in it. reset() puts every
// switch of the stand-in back.
package com.tapsdk.tapad.group;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.group.ads.z;

public final class DirichletSdk {
    public interface InitListener {
        void onInitSuccess();

        void onInitFail(int code, String message);
    }

    private DirichletSdk() {
    }

    public static void init(Context context, DirichletAdConfig adConfig, InitListener listener) {
        post(listener::onInitSuccess);
    }

    public static void putMediaGlobalSettings(String key, String value) {
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static synchronized void reset() {
        DirichletAdNative.loadError = 0;
        z.showFails = false;
        z.rewards = true;
        z.closes = true;
    }
}
