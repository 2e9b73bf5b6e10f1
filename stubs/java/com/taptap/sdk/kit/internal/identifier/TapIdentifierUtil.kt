// Stand-in for the SDK kit module's device identifier helper (the real SDK is not served).
package com.taptap.sdk.kit.internal.identifier

import android.content.Context
import android.provider.Settings

object TapIdentifierUtil {
    fun getAndroidID(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
