// Stand-in for the ad network SDK's manager (the ad network is not rebuilt): hands out ad loaders.
package com.tapsdk.tapad.group;

import android.content.Context;

public final class DirichletAdManager {
    private static final DirichletAdManager INSTANCE = new DirichletAdManager();

    public static DirichletAdManager get() {
        return INSTANCE;
    }

    public DirichletAdNative createAdNative(Context context) {
        return new DirichletAdNative();
    }
}
