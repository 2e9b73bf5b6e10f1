/*
 * Builds analytics events and forwards them to an open-log reporter. Each public method assembles
 * a flat string map with keys such as page, ctx, object_type, extra and args, JSON-encodes the
 * nested maps through toJsonOrNull, and passes the result with an action name to reportBizLog. The
 * UI events run inside runAsync and return its Job, while longClick and the init, start, success
 * and fail session events run on the caller's thread. The reporter is resolved through two lazy
 * properties on the first event, after the init block has touched ServiceManagerComponent.
 */
package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.kit.internal.extensions.isLandscape
import com.taptap.sdk.relation.lite.internal.extensions.runAsync
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import kotlinx.coroutines.Job
import kotlinx.serialization.encodeToString

internal object RelationLiteTracker {
    /**
     * Runs once when the object is first used, before either lazy property can be read, so the
     * referenced component is initialised before getService is called.
     */
    init {
        // 触发服务组件初始化
        ServiceManagerComponent
    }

    /**
     * Resolved on first read and then cached; the cast throws if the registry returns anything
     * other than an OpenLogService, null included.
     */
    private val openLogService: OpenLogService by lazy {
        ServiceManager.getService(OpenLogService::class.java) as OpenLogService
    }

    /**
     * Nullable: when obtainOpenlog yields null, reportBizLog still writes its local log line but
     * the event is not reported.
     */
    private val loggerHelper: ITapOpenlog? by lazy {
        openLogService.obtainOpenlog("TapRelationLite", "4.10.9")
    }

    fun pageView(
        page: String,
        ctxMap: MutableMap<String, String> = mutableMapOf()
    ): Job {
        // uiStyle is read when this block runs inside runAsync, and the caller's ctxMap gains a
        // ui_style_type key as a side effect.
        return runAsync {
            val paramMap = mutableMapOf<String, String>()
            ctxMap["ui_style_type"] = uiStyle
            paramMap["page"] = page
            // A serialization failure puts the placeholder text into ctx instead of dropping the
            // event; every JSON field below uses the same fallback.
            paramMap["ctx"] = toJsonOrNull(ctxMap) ?: "json convert error"
            // 页面打点
            reportBizLog("page_view", paramMap)
        }
    }

    fun pageTime(
        page: String,
        duration: Long,
        ctxMap: MutableMap<String, String> = mutableMapOf(),
    ): Job {
        return runAsync {
            val paramMap = mutableMapOf<String, String>()
            val argsMap = mutableMapOf<String, String>()

            ctxMap["ui_style_type"] = uiStyle
            // Example: a duration of 1500 gives args {"page_duration":"1500"}.
            argsMap["page_duration"] = duration.toString()

            paramMap["page"] = page
            paramMap["ctx"] = toJsonOrNull(ctxMap) ?: "json convert error"
            paramMap["args"] = toJsonOrNull(argsMap) ?: "json convert error"

            // 页面打点
            reportBizLog("pageTime", paramMap)
        }
    }

    fun click(
        page: String,
        objectType: String = "",
        ctxMap: MutableMap<String, String> = mutableMapOf(),
        extraMap: Map<String, String> = mapOf()
    ): Job {
        return runAsync {
            val paramMap = mutableMapOf<String, String>()
            ctxMap["ui_style_type"] = uiStyle

            paramMap["page"] = page
            paramMap["ctx"] = toJsonOrNull(ctxMap) ?: "json convert error"
            // An empty objectType or an empty extraMap is left out entirely, so the key is absent
            // rather than blank.
            if (objectType.isNotEmpty()) {
                paramMap["object_type"] = objectType
            }
            if (extraMap.isNotEmpty()) {
                paramMap["extra"] = toJsonOrNull(extraMap) ?: "json convert error"
            }

            // 点击打点
            reportBizLog("click", paramMap)
        }
    }

    fun view(
        page: String,
        objectType: String = "",
        ctxMap: MutableMap<String, String> = mutableMapOf(),
        extraMap: Map<String, String> = mapOf()
    ): Job {
        return runAsync {
            val paramMap = mutableMapOf<String, String>()
            ctxMap["ui_style_type"] = uiStyle

            paramMap["page"] = page
            paramMap["ctx"] = toJsonOrNull(ctxMap) ?: "json convert error"
            if (objectType.isNotEmpty()) {
                paramMap["object_type"] = objectType
            }
            if (extraMap.isNotEmpty()) {
                paramMap["extra"] = toJsonOrNull(extraMap) ?: "json convert error"
            }

            // Same payload shape as click, reported under the view action.
            reportBizLog("view", paramMap)
        }
    }

    fun longClick(
        page: String,
        objectType: String = "",
        ctxMap: MutableMap<String, String> = mutableMapOf(),
        extraMap: Map<String, String> = mapOf()
    ) {
        // Unlike the other UI events, this builds and reports on the caller's thread and returns
        // no Job; the action sent is press.
        val paramMap = mutableMapOf<String, String>()
        ctxMap["ui_style_type"] = uiStyle

        paramMap["page"] = page
        paramMap["ctx"] = toJsonOrNull(ctxMap) ?: "json convert error"
        if (objectType.isNotEmpty()) {
            paramMap["object_type"] = objectType
        }
        if (extraMap.isNotEmpty()) {
            paramMap["extra"] = toJsonOrNull(extraMap) ?: "json convert error"
        }

        reportBizLog("press", paramMap)
    }

    fun track(
        action: String,
        page: String,
        objectType: String = "",
        ctxMap: MutableMap<String, String> = mutableMapOf(),
        argsMap: Map<String, String> = mapOf(),
        extraMap: Map<String, String> = mapOf()
    ): Job {
        // General form of the UI events: the caller supplies the action, and an empty objectType,
        // extraMap or argsMap is omitted from the payload.
        return runAsync {
            val paramMap = mutableMapOf<String, String>()
            ctxMap["ui_style_type"] = uiStyle

            paramMap["page"] = page
            paramMap["ctx"] = toJsonOrNull(ctxMap) ?: "json convert error"
            if (objectType.isNotEmpty()) {
                paramMap["object_type"] = objectType
            }
            if (extraMap.isNotEmpty()) {
                paramMap["extra"] = toJsonOrNull(extraMap) ?: "json convert error"
            }
            if (argsMap.isNotEmpty()) {
                paramMap["args"] = toJsonOrNull(argsMap) ?: "json convert error"
            }

            reportBizLog(action, paramMap)
        }
    }

    // 初始化打点
    internal fun trackInit() {
        val sessionArgsMap = mutableMapOf<String, String>()
        sessionArgsMap["func_name"] = "init"
        val initArgs = toJsonOrNull(sessionArgsMap) ?: "json convert error"
        // Session events send only an args field, with no page or ctx.
        reportBizLog("init", mapOf("args" to initArgs))
    }

    // 请求开始
    internal fun trackStart(funcName: String, sessionId: String) {
        val sessionArgsMap = mutableMapOf<String, String>()
        sessionArgsMap["func_name"] = funcName
        sessionArgsMap["session_id"] = sessionId
        val argsString = toJsonOrNull(sessionArgsMap) ?: "json convert error"
        reportBizLog("start", mapOf("args" to argsString))
    }

    // 请求成功
    internal fun trackSuccess(funcName: String, sessionId: String) {
        val sessionArgsMap = mutableMapOf<String, String>()
        sessionArgsMap["func_name"] = funcName
        sessionArgsMap["session_id"] = sessionId
        val argsString = toJsonOrNull(sessionArgsMap) ?: "json convert error"
        reportBizLog("success", mapOf("args" to argsString))
    }

    // 请求失败
    internal fun trackFail(
        funcName: String,
        sessionId: String,
        errorCode: Int? = null,
        message: String? = null
    ) {
        val sessionArgsMap = mutableMapOf<String, String>()
        sessionArgsMap["func_name"] = funcName
        sessionArgsMap["session_id"] = sessionId
        // Each optional field is added only when non-null; for example, trackFail("login", "s1",
        // 403, null) yields args {"func_name":"login","session_id":"s1","error_code":"403"}.
        errorCode?.let {
            sessionArgsMap["error_code"] = errorCode.toString()
        }
        message?.let {
            sessionArgsMap["error_msg"] = it
        }
        val argsString = toJsonOrNull(sessionArgsMap) ?: "json convert error"
        reportBizLog("fail", mapOf("args" to argsString))
    }

    // 序列化失败时记录日志并返回 null
    private fun toJsonOrNull(map: Map<String, String>): String? {
        return try {
            // Encodes a flat string map as a JSON object; any exception is logged under the
            // TapJson tag and returned as null, so callers apply their fallback text.
            TapJson.json.encodeToString(map)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
    }

    private fun reportBizLog(action: String, paramMap: Map<String, String> = emptyMap()) {
        // Logged before the null check on loggerHelper, so every event appears in the local log
        // even when no reporter is available.
        logInfo("reportBizLog: action=$action, params=$paramMap")

        loggerHelper?.reportBusinessLog(action = action, properties = paramMap)
    }

    val uiStyle: String
        get() {
            // Recomputed on each read from the current orientation: landscape gives
            // horizontal_screen, and anything else gives vertical_screen.
            return if (isLandscape()) {
                "horizontal_screen"
            } else {
                "vertical_screen"
            }
        }

}
