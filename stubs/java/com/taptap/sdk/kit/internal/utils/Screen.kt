// Stand-in for the SDK kit module's screen helper (the real SDK is not served).
package com.taptap.sdk.kit.internal.utils

import android.content.Context

fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
