/*
 * Describes battle SDK calls as string maps and reports them to an Openlog reporter under the
 * actions init, start, success and fail. Each public method builds a fresh map and serializes it
 * with encodeParams. It then sends the JSON as the single args entry through reportBizLog. A
 * serialization failure never throws; args carries a fixed error text instead. The reporter is
 * created on the first report and shared by every later call.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import kotlinx.serialization.encodeToString

/**
 * 对战 SDK Openlog 数据追踪工具类
 *
 * 提供埋点上报功能，支持以下四种埋点类型：
 * - init: SDK 初始化埋点
 * - start: 方法调用开始埋点
 * - success: 方法调用成功埋点
 * - fail: 方法调用失败埋点
 */
public object BattleTracker {

    /** OpenLog 服务实例，通过服务管理器获取 */
    internal val openLogService: OpenLogService by ServiceManagerComponent.inject()

    /** Openlog 日志记录器帮助类 */
    private val loggerHelper: ITapOpenlog? by lazy {
        // Runs only once, on the first report; a null result is cached too, so later reports are
        // skipped without retrying.
        openLogService.obtainOpenlog("TapOnlineBattle", "4.10.9")
    }

    /**
     * 初始化埋点上报
     */
    @JvmStatic
    public fun trackInit() {
        val paramsBuilder = mutableMapOf<String, String>()
        // Init has no session, so the args JSON holds func_name alone.
        paramsBuilder["func_name"] = "init"
        val params = encodeParams(paramsBuilder)
        reportBizLog("init", mapOf("args" to (params ?: "json convert error")))
    }

    /**
     * 方法调用开始埋点
     * @param funcName 方法名称
     * @param sessionId 一次调用中的唯一 ID
     * @param params 请求参数 map（可选）
     */
    @JvmStatic
    public fun trackStart(
        funcName: String,
        sessionId: String,
        params: Map<String, String> = emptyMap()
    ) {
        val paramsBuilder = mutableMapOf<String, String>()
        paramsBuilder["func_name"] = funcName
        paramsBuilder["session_id"] = sessionId
        // Copied after the fixed keys, so a caller entry named func_name or session_id replaces
        // them.
        paramsBuilder.putAll(params)
        val paramsJson = encodeParams(paramsBuilder)
        reportBizLog("start", mapOf("args" to (paramsJson ?: "json convert error")))
    }

    /**
     * 方法调用成功埋点
     * @param funcName 方法名称
     * @param sessionId 一次调用中的唯一 ID
     * @param params 成功上下文参数 map（可选）
     */
    @JvmStatic
    public fun trackSuccess(
        funcName: String,
        sessionId: String,
        params: Map<String, String> = emptyMap()
    ) {
        val paramsBuilder = mutableMapOf<String, String>()
        paramsBuilder["func_name"] = funcName
        paramsBuilder["session_id"] = sessionId
        paramsBuilder.putAll(params)
        val paramsJson = encodeParams(paramsBuilder)
        reportBizLog("success", mapOf("args" to (paramsJson ?: "json convert error")))
    }

    /**
     * 方法调用失败埋点
     * @param funcName 方法名称
     * @param sessionId 一次调用中的唯一 ID
     * @param params 失败上下文参数 map（可选）
     * @param errorCode 错误码（可选）
     * @param errorMessage 错误信息（可选）
     */
    @JvmStatic
    public fun trackFail(
        funcName: String,
        sessionId: String,
        params: Map<String, String> = emptyMap(),
        errorCode: Int? = null,
        errorMessage: String? = null
    ) {
        val paramsBuilder = mutableMapOf<String, String>()
        paramsBuilder["func_name"] = funcName
        paramsBuilder["session_id"] = sessionId
        paramsBuilder.putAll(params)
        // The error fields are written last and override same-named caller entries; errorCode 1001
        // is stored as the string "1001" because the map holds only strings.
        if (errorCode != null) {
            paramsBuilder["error_code"] = errorCode.toString()
        }
        if (errorMessage != null) {
            paramsBuilder["error_msg"] = errorMessage
        }
        val paramsJson = encodeParams(paramsBuilder)
        reportBizLog("fail", mapOf("args" to (paramsJson ?: "json convert error")))
    }

    /**
     * 将参数序列化为 JSON，失败时记录日志并返回 null
     */
    @Suppress("NOTHING_TO_INLINE")
    private inline fun encodeParams(params: Map<String, String>): String? {
        // Catching every Exception keeps a bad map from breaking the caller; each track method
        // turns the null into fallback text.
        return try {
            TapJson.json.encodeToString<Map<String, String>>(params)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
    }

    /**
     * 上报业务日志（内部方法）
     * @param action 操作类型
     * @param paramMap 参数映射
     */
    private fun reportBizLog(action: String, paramMap: Map<String, String> = emptyMap()) {
        logInfo("reportBizLog: action=$action, params=$paramMap")
        // When there is no reporter, the safe call drops the event, and it appears only in the
        // info log written above.
        loggerHelper?.reportBusinessLog(
            action = action, paramMap = paramMap
        )
    }
}
