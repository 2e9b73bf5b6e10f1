// Stand-in for the SDK kit module's error type (the real SDK is not served).
package com.taptap.sdk.kit.internal.exception;

public class TapTapException extends Exception {
    public TapTapException(String message) {
        super(message);
    }
}
