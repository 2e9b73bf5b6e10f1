// Stand-in for the SDK initializer module's checks (the real SDK is not served).
package com.taptap.sdk.initializer.api.check

import com.taptap.sdk.kit.internal.TapTapKit

object TapSdkChecker {
    private val moduleClasses = mapOf(
        "TapRelationLite" to "com.taptap.sdk.relation.lite.TapTapRelationLite",
    )

    /** True once TapTapSdk.init has run with valid options. */
    fun checkInitialize(): Boolean = TapTapKit.sdkOptions != null

    /** Whether the named SDK module is in the app. */
    fun checkModule(name: String): Boolean =
        moduleClasses[name]?.let { runCatching { Class.forName(it) }.isSuccess } ?: false
}
