// Stand-in for the SDK core module's init options (the real SDK is not served).
package com.taptap.sdk.core;

import com.taptap.sdk.initializer.api.model.RegionType;

public class TapTapSdkOptions {
    private final String clientId;
    private final String clientToken;
    private final RegionType region;

    public TapTapSdkOptions(String clientId, String clientToken, int region) {
        this.clientId = clientId;
        this.clientToken = clientToken;
        this.region = region == 1 ? RegionType.GLOBAL : RegionType.CN;
    }

    public String getClientId() { return clientId; }
    public String getClientToken() { return clientToken; }
    /** The region given as 0 (CN) or 1 (GLOBAL). */
    public RegionType getRegion() { return region; }
    /** Orientation, logging and game version change nothing in the stand-in. */
    public void setScreenOrientation(int screenOrientation) { }
    public void setEnableLog(boolean enableLog) { }
    public void setGameVersion(String gameVersion) { }
}
