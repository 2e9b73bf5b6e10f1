// Stand-in for the SDK kit module's dp helper in property form (the real SDK is not served).
package com.taptap.sdk.kit.internal.utils

/** This many dp in pixels. */
val Int.dp: Float
    get() = getDp()
