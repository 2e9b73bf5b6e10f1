// Stand-in for the SDK login module's signed-in account (the real SDK and its sign-in service are not served).
package com.taptap.sdk.login;

public class TapTapAccount {
    private final String openId;
    private final String name;
    private final AccessToken accessToken;
    private final SdkToken sdkToken;

    TapTapAccount(String openId, String name, AccessToken accessToken, SdkToken sdkToken) {
        this.openId = openId;
        this.name = name;
        this.accessToken = accessToken;
        this.sdkToken = sdkToken;
    }

    public String getOpenId() { return openId; }
    public String getName() { return name; }
    public AccessToken getAccessToken() { return accessToken; }
    public SdkToken getSdkToken() { return sdkToken; }
}
