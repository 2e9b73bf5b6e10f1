// Stand-in for the SDK initializer module's init callback (the real SDK is not served).
package com.taptap.sdk.initializer.api;

public interface TapInitCallback {
    void onInitSuccess();

    void onInitFail(int code, String message);
}
