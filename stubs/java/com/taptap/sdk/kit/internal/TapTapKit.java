// Stand-in for the SDK kit module's shared state (the real SDK is not served): TapTapSdk.init fills it.
// A Java class, so Kotlin callers may read both the field `context` and `getContext()`.
package com.taptap.sdk.kit.internal;

import android.content.Context;

import com.taptap.sdk.core.TapTapSdkOptions;

public final class TapTapKit {
    public static Context context;
    public static TapTapSdkOptions sdkOptions;
    public static boolean isRND;

    private TapTapKit() {
    }

    public static Context getContext() {
        return context;
    }
}
