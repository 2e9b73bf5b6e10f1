// Stand-in for the SDK achievement module's init options (the real SDK is not served).
package com.taptap.sdk.achievement.options;

public class TapTapAchievementOptions {
    public final boolean enableToast;

    public TapTapAchievementOptions(boolean enableToast) {
        this.enableToast = enableToast;
    }
}
