// Stand-in for the SDK kit module's result callback (the real SDK is not served).
package com.taptap.sdk.kit.internal.callback;

import com.taptap.sdk.kit.internal.exception.TapTapException;

public interface TapTapCallback<T> {
    void onSuccess(T result);

    default void onFail(TapTapException exception) {
    }

    default void onCancel() {
    }
}
