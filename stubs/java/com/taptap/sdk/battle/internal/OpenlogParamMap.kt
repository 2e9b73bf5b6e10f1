// Part of the stand-in for the SDK kit module's business-log reporter (ITapOpenlog): the battle code names
// the second argument `paramMap`, the relation code `properties`; this extension serves the battle callers.
package com.taptap.sdk.battle.internal

import com.taptap.sdk.kit.internal.openlog.ITapOpenlog

internal fun ITapOpenlog.reportBusinessLog(action: String, paramMap: Map<String, String>) =
    reportBusinessLog(action, properties = paramMap)
