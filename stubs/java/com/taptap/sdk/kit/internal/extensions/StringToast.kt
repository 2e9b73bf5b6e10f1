// Stand-in for the SDK kit module's toast helper in receiver form (the real SDK is not served).
package com.taptap.sdk.kit.internal.extensions

fun String?.showToast() = showToast(this)
