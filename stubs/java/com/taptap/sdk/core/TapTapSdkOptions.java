// Stand-in for the SDK core module's init options (the real SDK is not served).
package com.taptap.sdk.core;

public class TapTapSdkOptions {
    private final String clientId;
    private final String clientToken;
    private final int region;
    private int screenOrientation;
    private boolean enableLog;
    private String gameVersion;

    public TapTapSdkOptions(String clientId, String clientToken, int region) {
        this.clientId = clientId;
        this.clientToken = clientToken;
        this.region = region;
    }

    public String getClientId() { return clientId; }
    public String getClientToken() { return clientToken; }
    public int getRegion() { return region; }
    public void setScreenOrientation(int screenOrientation) { this.screenOrientation = screenOrientation; }
    public void setEnableLog(boolean enableLog) { this.enableLog = enableLog; }
    public void setGameVersion(String gameVersion) { this.gameVersion = gameVersion; }
}
