// Stand-in for the SDK common module's business-log service (the real log service is not served):
// reports are logged and kept in memory, newest last.
package com.taptap.sdk.common.services

import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.servicemanager.ServiceManager
import java.util.concurrent.CopyOnWriteArrayList

interface OpenLogService : ServiceManager.Service {
    fun obtainOpenlog(name: String, version: String): ITapOpenlog?
}

object LocalOpenLogService : OpenLogService {
    /** Each report as "name/version action properties". */
    val reports: MutableList<String> = CopyOnWriteArrayList()

    override fun obtainOpenlog(name: String, version: String): ITapOpenlog = object : ITapOpenlog {
        override fun reportBusinessLog(action: String, properties: Map<String, String>) {
            reports.add("$name/$version $action $properties")
            logInfo("openlog $name/$version $action $properties")
        }
    }
}
