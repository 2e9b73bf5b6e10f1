// Stand-in for the SDK profile core module's analytics event (the real SDK is not served): submit()
// reports the event through the business-log service, as relation lite's tracker does.
package com.taptap.sdk.profile.internal.track.event

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.serialization.encodeToString

class DefaultTrackEvent private constructor(private val action: String, private val properties: Map<String, String>) {
    fun submit() {
        val service = ServiceManager.getService(OpenLogService::class.java) as OpenLogService?
        service?.obtainOpenlog("TapProfile", "4.10.9")?.reportBusinessLog(action, properties)
    }

    class Builder(private val action: String) {
        private var page = ""
        private var objectType = ""
        private val ctx = mutableMapOf<String, String>()
        private val args = mutableMapOf<String, String>()

        fun page(value: String) = apply { page = value }
        fun putCtx(key: String, value: String) = apply { ctx[key] = value }
        fun putArgs(key: String, value: String) = apply { args[key] = value }
        fun objectType(value: String) = apply { objectType = value }

        fun build(): DefaultTrackEvent {
            val properties = mutableMapOf("page" to page, "ctx" to TapJson.json.encodeToString(ctx))
            if (objectType.isNotEmpty()) properties["object_type"] = objectType
            if (args.isNotEmpty()) properties["args"] = TapJson.json.encodeToString(args)
            return DefaultTrackEvent(action, properties)
        }
    }
}
