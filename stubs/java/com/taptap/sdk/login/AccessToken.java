// Stand-in for the SDK login module's access token (the real SDK and its sign-in service are not served).
package com.taptap.sdk.login;

public class AccessToken {
    private final String kid;
    private final String macKey;

    AccessToken(String kid, String macKey) {
        this.kid = kid;
        this.macKey = macKey;
    }

    public String getKid() { return kid; }
    public String getMacKey() { return macKey; }
}
