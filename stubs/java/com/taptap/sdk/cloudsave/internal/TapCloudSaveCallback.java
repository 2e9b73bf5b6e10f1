// Stand-in for the SDK cloud save module's state callback (the real SDK is not served): codes 300001
// (the player's sign-in has lapsed) and 300002 (cloud save could not start).
package com.taptap.sdk.cloudsave.internal;

public interface TapCloudSaveCallback {
    void onResult(int code);
}
