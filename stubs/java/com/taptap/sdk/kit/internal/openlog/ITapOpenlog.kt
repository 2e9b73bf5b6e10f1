// Stand-in for the SDK kit module's business-log reporter (the real SDK and its log service are not served).
package com.taptap.sdk.kit.internal.openlog

interface ITapOpenlog {
    fun reportBusinessLog(action: String, properties: Map<String, String>)
}
