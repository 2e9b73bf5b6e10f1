/*
 * Loads the online battle native library and manages its lifecycle. initialize builds a JSON
 * config from the cache directory, region, locale, device id and module version, then passes it to
 * TapOnlineBattleRemote.initialize, where a return of 0 counts as success. isInitialized is set
 * only on that success and cleared only after finalize succeeds, which also clears BattleManager
 * listeners. Errors are logged rather than thrown, so a failed start shows only as isInitialized
 * staying false.
 */
package com.taptap.sdk.battle.internal

import android.content.Context
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote
import java.util.Locale
import org.json.JSONObject

object BattleSDK {

    private const val NATIVE_LIB_NAME = "onlinebattle_sdk"
    /**
     * Volatile so threads other than the one running initialize or finalize see the latest value;
     * only this object can write it.
     */
    @Volatile
    var isInitialized = false
        private set

    fun initialize(context: Context) {

        if (isInitialized) {
            logInfo("Battle SDK 已经初始化")
            return
        }

        // Catches Throwable, so a linkage error from loading the library is logged instead of
        // escaping to the caller.
        try {
            loadNativeLibrary()
            val config = createConfig(context)

            logInfo("Battle SDK 开始初始化")
            val result = TapOnlineBattleRemote.initialize(config)

            if (result == 0) {
                isInitialized = true
                logInfo("Battle SDK 初始化成功")

                // A failed version lookup is only logged and does not undo the successful
                // initialization.
                try {
                    val version = TapOnlineBattleRemote.version()
                    val gitCommit = TapOnlineBattleRemote.gitCommit()
                    // take(8) keeps at most eight characters of the commit; shorter strings print
                    // whole.
                    logInfo("Battle SDK version: $version, git: ${gitCommit.take(8)}")
                } catch (e: Exception) {
                    logError("获取 SDK 版本失败", e)
                }
            } else {
                logError("Battle SDK 初始化失败，错误码: $result")
            }

        } catch (e: Throwable) {
            logError("Battle SDK 初始化异常", e)
        }
    }

    fun finalize() {
        if (!isInitialized) {
            logInfo("Battle SDK 未初始化，跳过 finalize")
            return
        }

        try {
            TapOnlineBattleRemote.finalize()
            // Listeners and the flag are reset only when the native finalize does not throw;
            // otherwise the flag stays true and finalize can run again.
            BattleManager.clearListeners()
            isInitialized = false
            logInfo("Battle SDK finalize 成功")
        } catch (e: Throwable) {
            logError("Battle SDK finalize 失败", e)

        }
    }

    fun setLogLevel(logLevel: Int, logToConsole: Boolean) {
        try {
            // The native side takes 1 or 0 for the console flag; this call does not check
            // isInitialized.
            TapOnlineBattleRemote.setLogLevel(logLevel, if (logToConsole) 1 else 0)
            logInfo("设置日志等级: $logLevel, 控制台输出: $logToConsole")
        } catch (e: Throwable) {
            logError("设置日志等级失败", e)
        }
    }

    fun getVersion(): String? {
        return if (isInitialized) {
            try {
                TapOnlineBattleRemote.version()
            } catch (e: Exception) {
                logError("Failed to get version", e)
                null
            }
        } else null
    }

    fun getGitCommit(): String? {
        return if (isInitialized) {
            try {
                TapOnlineBattleRemote.gitCommit()
            } catch (e: Exception) {
                logError("Failed to get git commit", e)
                null
            }
        } else null
    }

    private fun loadNativeLibrary() {
        try {
            // Forces the bridge class to load first, so a missing class fails here before the
            // library is loaded.
            Class.forName("com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote")
            System.loadLibrary(NATIVE_LIB_NAME)
            logInfo("Native 库 '$NATIVE_LIB_NAME' 加载成功")
        } catch (e: Throwable) {
            logError("Native 库 '$NATIVE_LIB_NAME' 加载失败", e)
            // Rethrown so initialize skips config creation and the native init call.
            throw e
        }
    }

    private fun createConfig(context: Context): String {

        val dataDir = context.cacheDir.resolve("onlinebattle")
        if (!dataDir.exists()) {
            dataDir.mkdirs()
        }

        // CN gives 0, or 2 when isRND is set; GLOBAL gives 1, or 3 when isRND is set.
        val region = when (TapTapKit.sdkOptions.region) {
            RegionType.CN -> if (TapTapKit.isRND) 2 else 0
            RegionType.GLOBAL -> if (TapTapKit.isRND) 3 else 1
        }

        val locale = Locale.getDefault()
        // For example, Chinese in China gives zh-CN, while a locale with no country gives a
        // trailing hyphen such as en-.
        val lang = "${locale.language}-${locale.country}"

        // Reads from TapTapKit.context rather than the context argument and falls back to unknown
        // if the lookup throws.
        val deviceId = try {
            TapIdentifierUtil.getAndroidID(TapTapKit.context)
        } catch (_: Exception) {
            "unknown"
        }


        val sdkVersion = try {
            // A missing class or field, or a non-String value, falls back to unknown.
            val buildConfig = Class.forName("com.taptap.sdk.battle.BuildConfig")
            val field = buildConfig.getField("VERSION_NAME")
            field.get(null) as? String
        } catch (e: Exception) {
            null
        } ?: "unknown"

        // Console logging on and level 3 are fixed here; setLogLevel changes them afterwards.
        return JSONObject().apply {
            put("region", region)
            put("logToConsole", 1)
            put("logLevel", 3)
            put("dataDir", dataDir.absolutePath)
            put("ua", "TapSDK-Android/$sdkVersion")
            put("lang", lang)
            put("platform", "Android")
            put("deviceId", deviceId)
            put("sdkArtifact", "Android")
            put("sdkModuleVer", sdkVersion)
        }.toString()
    }
}
