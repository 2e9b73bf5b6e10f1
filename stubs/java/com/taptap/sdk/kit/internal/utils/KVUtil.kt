// Stand-in for the SDK kit module's key-value store (the real SDK is not served): the app's preferences.
package com.taptap.sdk.kit.internal.utils

import android.content.Context
import com.taptap.sdk.kit.internal.TapTapKit

object KVUtil {
    private val prefs get() = TapTapKit.getContext().getSharedPreferences("tap_kv", Context.MODE_PRIVATE)

    fun getInt(key: String, default: Int): Int = prefs.getInt(key, default)

    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
}
