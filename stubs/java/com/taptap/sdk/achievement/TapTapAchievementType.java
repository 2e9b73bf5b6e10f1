// Stand-in for the SDK achievement module's achievement kinds (the real SDK is not served).
package com.taptap.sdk.achievement;

public enum TapTapAchievementType {
    NORMAL, PLATINUM
}
