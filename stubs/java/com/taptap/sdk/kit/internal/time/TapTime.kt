// Stand-in for the SDK kit module's clock (the real SDK is not served): the device clock.
package com.taptap.sdk.kit.internal.time

object TapTime {
    val currentTimeInMillis: Long
        get() = System.currentTimeMillis()
}
