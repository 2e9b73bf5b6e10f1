// Stand-in for the SDK achievement module's result callback (the real SDK is not served).
package com.taptap.sdk.achievement;

public interface TapAchievementCallback {
    void onAchievementSuccess(int code, TapTapAchievementResult result);

    void onAchievementFailure(String achievementId, int code, String message);
}
