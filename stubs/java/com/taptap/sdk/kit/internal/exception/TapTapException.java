// Stand-in for the SDK kit module's error type (the real SDK is not served).
package com.taptap.sdk.kit.internal.exception;

public class TapTapException extends Exception {
    private final int code;

    public TapTapException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
