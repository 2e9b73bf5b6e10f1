// Stand-in for the SDK login module's token of granted scopes (the real SDK and its sign-in service are not served).
package com.taptap.sdk.login;

import java.util.Set;

public class SdkToken {
    private final Set<String> scopes;

    SdkToken(Set<String> scopes) {
        this.scopes = scopes;
    }

    public Set<String> getScopes() { return scopes; }
}
