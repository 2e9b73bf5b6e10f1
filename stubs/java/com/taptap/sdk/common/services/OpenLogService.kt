// Stand-in for the SDK common module's business-log service (the real log service is not served):
// reports are logged.
package com.taptap.sdk.common.services

import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.servicemanager.ServiceManager

interface OpenLogService : ServiceManager.Service {
    fun obtainOpenlog(name: String, version: String): ITapOpenlog?
}

object LocalOpenLogService : OpenLogService {
    override fun obtainOpenlog(name: String, version: String): ITapOpenlog = object : ITapOpenlog {
        override fun reportBusinessLog(action: String, properties: Map<String, String>) {
            logInfo("openlog $name/$version $action $properties")
        }
    }
}
