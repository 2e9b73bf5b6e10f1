// Stand-in for the SDK kit module's toast helper (the real SDK is not served): shown from any thread.
package com.taptap.sdk.kit.internal.extensions

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.taptap.sdk.kit.internal.TapTapKit

fun showToast(message: String?) {
    if (message.isNullOrEmpty()) return
    Handler(Looper.getMainLooper()).post { Toast.makeText(TapTapKit.getContext(), message, Toast.LENGTH_SHORT).show() }
}
