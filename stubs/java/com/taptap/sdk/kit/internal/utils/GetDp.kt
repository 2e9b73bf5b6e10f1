// Stand-in for the SDK kit module's dp helper (the real SDK is not served).
package com.taptap.sdk.kit.internal.utils

import com.taptap.sdk.kit.internal.TapTapKit

/** This many dp in pixels. */
fun Int.getDp(): Float = this * TapTapKit.getContext().resources.displayMetrics.density
