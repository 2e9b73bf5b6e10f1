// Stand-in for the SDK kit module's session id helper (the real SDK is not served).
package com.taptap.sdk.kit.internal.extensions

import java.util.UUID

fun generateSessionId(): String = UUID.randomUUID().toString()
