// Stand-in for the SDK kit module's loggers (the real SDK is not served): lines go to android.util.Log.
package com.taptap.sdk.kit.internal

import android.util.Log

private const val TAG = "TapSDK"

fun logInfo(msg: String) {
    Log.i(TAG, msg)
}

fun logError(msg: String, e: Throwable? = null) {
    Log.e(TAG, msg, e)
}

object TapLogger {
    fun logv(tag: String, msg: String) = Log.v(tag, msg)
    fun logd(tag: String, msg: String) = Log.d(tag, msg)
    fun logi(tag: String, msg: String) = Log.i(tag, msg)
    fun logw(tag: String, msg: String, report: Boolean) = Log.w(tag, msg)
    fun loge(tag: String, message: String? = null, throwable: Throwable? = null) = Log.e(tag, message ?: "", throwable)
}

/** Keeps the native log lines in `sdk.log` under the app's cache dir. */
object TapSdkFileLogger {
    fun writeLog(level: Int, codeLocation: String, tag: String, message: String) {
        val dir = TapTapKit.context?.cacheDir ?: return
        dir.resolve("sdk.log").appendText("$level $tag [$codeLocation] $message\n")
    }
}
