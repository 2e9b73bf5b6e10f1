// Stand-in for the SDK achievement module's result record (the real SDK is not served).
package com.taptap.sdk.achievement;

public class TapTapAchievementResult {
    private final String achievementId;
    private final int currentSteps;

    TapTapAchievementResult(String achievementId, int currentSteps) {
        this.achievementId = achievementId;
        this.currentSteps = currentSteps;
    }

    public String getAchievementId() { return achievementId; }
    public String getAchievementName() { return achievementId; }
    public TapTapAchievementType getAchievementType() { return TapTapAchievementType.NORMAL; }
    public int getCurrentSteps() { return currentSteps; }
}
