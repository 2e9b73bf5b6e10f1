/*
 * Links the battle service's native code to the Kotlin BattleManager in both directions. The
 * `external` functions send requests out; each one takes a reqID, and most also take a clientID.
 * The plain methods accept results and events and pass their arguments unchanged to a
 * BattleManager handler, usually one with the same name. Result methods keep the reqID and success
 * flag, while event methods carry only a clientID and a payload. `log` routes native log lines to
 * both the console logger and the file logger.
 */
package com.taptap.sdk.onlinebattle.internal

import com.taptap.sdk.battle.internal.BattleManager
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapSdkFileLogger
import com.taptap.sdk.kit.internal.logInfo

object TapOnlineBattleRemote {

    external fun version(): String
    external fun gitCommit(): String

    external fun setLogLevel(logLevel: Int, logToConsole: Int)

    external fun initialize(jsonConfig: String): Int

    external fun finalize()

    /**
     * connect takes a JSON config and no clientID, unlike the requests after it.
     */
    external fun connect(reqID: Long, jsonConfig: String): Int

    external fun disconnect(reqID: Long, clientID: String): Int

    external fun leaveRoom(reqID: Long, clientID: String): Int

    external fun updatePlayerCustomStatus(reqID: Long, clientID: String, status: Int): Int

    external fun updatePlayerCustomProperties(reqID: Long, clientID: String, properties: String): Int
    /**
     * Player properties go out as a String, but room properties and the room requests below go out
     * as raw bytes.
     */
    external fun updateRoomProperties(reqID: Long, clientID: String, data: ByteArray): Int

    external fun startFrameSync(reqID: Long, clientID: String): Int

    external fun sendFrameInput(reqID: Long, clientID: String, data: ByteArray): Int

    external fun stopFrameSync(reqID: Long, clientID: String): Int

    external fun createRoom(reqID: Long, clientID: String, data: ByteArray): Int
    external fun matchRoom(reqID: Long, clientID: String, data: ByteArray): Int
    external fun getRoomList(reqID: Long, clientID: String, data: ByteArray): Int
    external fun joinRoom(reqID: Long, clientID: String, data: ByteArray): Int
    /**
     * Returns a Long handle. Pass it to randomInt, and release it with freeRandomNumberGenerator
     * once the generator is no longer needed.
     */
    external fun newRandomNumberGenerator(seed: Int): Long
    external fun freeRandomNumberGenerator(objID: Long)
    external fun randomInt(objID: Long): Int
    external fun kickRoomPlayer(reqID: Long, clientID: String, playerID: String): Int
    external fun sendCustomMessage(reqID: Long, clientID: String, data: ByteArray): Int

    // Native log levels: 1 verbose, 2 debug, 3 info, 4 warn, anything else error
    fun log(logLevel: Int, codeLocation: String, tag: String, message: String) {
        val tagLog = "TapSDK-$tag"
        val messageLog = "[$codeLocation] $message"
        when (logLevel) {
            1 -> TapLogger.logv(tagLog, messageLog)
            2 -> TapLogger.logd(tagLog, messageLog)
            3 -> TapLogger.logi(tagLog, messageLog)
            4 -> TapLogger.logw(tagLog, messageLog, false)
            else -> TapLogger.loge(tagLog, messageLog)
        }
        // The file logger gets the raw level, tag and message, without the console prefixes, and
        // it runs whatever the level.
        TapSdkFileLogger.writeLog(logLevel, codeLocation, tag, message)
    }

    //onReturn
    fun connectCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray) {
        // A connect result is reported to BattleManager as sign-in. A missing data array fails
        // Kotlin's non-null parameter check before the forward runs.
        BattleManager.onSignInCallback(reqID, clientID, success, data)
    }

    fun disconnectCallback(reqID: Long, clientID: String) {
        // Sign-out is the only result callback with no success flag or payload. It is logged
        // before being forwarded.
        logInfo("disconnectCallback: reqID=$reqID, clientID=$clientID")
        BattleManager.onSignOutCallback(reqID, clientID)
    }

    fun disconnectNotificationCallback(clientID: String, data: ByteArray) {
        BattleManager.onDisconnectNotification(clientID, data)
    }

    fun createRoomCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray) {
        BattleManager.onCreateRoomCallback(reqID, clientID, success, data)
    }

    fun matchRoomCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray) {
        BattleManager.onMatchRoomCallback(reqID, clientID, success, data)
    }

    fun getRoomListCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray) {
        BattleManager.onGetRoomListCallback(reqID, clientID, success, data)
    }

    fun joinRoomCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray) {
        BattleManager.onJoinRoomCallback(reqID, clientID, success, data)
    }

    /**
     * From this callback on, result payloads are nullable and forwarded as they are; the earlier
     * result callbacks require non-null data.
     */
    fun leaveRoomCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray?) {
        logInfo("leaveRoomCallback")
        BattleManager.onLeaveRoomCallback(reqID, clientID, success, data)
    }

    fun updatePlayerCustomStatusCallback(
        reqID: Long,
        clientID: String,
        success: Boolean,
        data: ByteArray?
    ) {
        BattleManager.onUpdatePlayerCustomStatusCallback(reqID, clientID, success, data)
    }

    fun updatePlayerCustomPropertiesCallback(
        reqID: Long,
        clientID: String,
        success: Boolean,
        data: ByteArray?
    ) {
        BattleManager.onUpdatePlayerCustomPropertiesCallback(reqID, clientID, success, data)
    }

    fun updateRoomPropertiesCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray?) {
        BattleManager.onUpdateRoomPropertiesCallback(reqID, clientID, success, data)
    }

    fun startFrameSyncCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray?) {
        // Frame-sync results map to BattleManager's battle naming: start becomes
        // onStartBattleCallback.
        BattleManager.onStartBattleCallback(reqID, clientID, success, data)
    }

    fun sendFrameInputCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray?) {
        // A frame input result is forwarded as onSendInputCallback.
        BattleManager.onSendInputCallback(reqID, clientID, success, data)
    }

    fun stopFrameSyncCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray?) {
        // Stopping frame sync is reported as onStopBattleCallback.
        BattleManager.onStopBattleCallback(reqID, clientID, success, data)
    }

    fun kickRoomPlayerCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray?) {
        BattleManager.onKickRoomPlayerCallback(reqID, clientID, success, data)
    }

    fun sendCustomMessageCallback(reqID: Long, clientID: String, success: Boolean, data: ByteArray?) {
        BattleManager.onSendCustomMessageCallback(reqID, clientID, success, data)
    }

    //onEvent
    fun enterRoomNotificationCallback(clientID: String, data: ByteArray) {
        BattleManager.onEnterRoomNotification(clientID, data)
    }

    fun leaveRoomNotificationCallback(clientID: String, data: ByteArray) {
        BattleManager.onLeaveRoomNotification(clientID, data)
    }

    fun playerOfflineNotificationCallback(clientID: String, data: ByteArray) {
        BattleManager.onPlayerOfflineNotification(clientID, data)
    }

    fun playerCustomStatusNotificationCallback(clientID: String, data: ByteArray) {
        BattleManager.onPlayerCustomStatusNotification(clientID, data)

    }

    fun playerCustomPropertiesNotificationCallback(clientID: String, data: ByteArray) {
        BattleManager.onPlayerCustomPropertiesNotification(clientID, data)
    }

    fun roomPropertiesNotificationCallback(clientID: String, data: ByteArray) {
        BattleManager.onRoomPropertiesNotification(clientID, data)
    }

    fun frameSyncStartNotificationCallback(clientID: String, data: ByteArray) {
        BattleManager.onFrameSyncStartNotification(clientID, data)
    }

    /**
     * Carries each synced frame's payload. Unlike the other events, the handler name has no
     * Notification suffix.
     */
    fun frameSyncCallback(clientID: String, data: ByteArray) {
        BattleManager.onFrameSync(clientID, data)
    }

    fun frameSyncStopNotificationCallback(clientID: String, data: ByteArray) {
        BattleManager.onFrameSyncStopNotification(clientID, data)
    }

    /**
     * Service errors arrive on the event path, with no reqID to link them to a request.
     */
    fun battleServiceErrorCallback(clientID: String, data: ByteArray) {
        BattleManager.onBattleServiceError(clientID, data)
    }

    fun roomPlayerKickedNotificationCallback(clientID: String, data: ByteArray) {
        BattleManager.onRoomPlayerKickedNotification(clientID, data)
    }

    fun customMessageNotificationCallback(clientID: String, data: ByteArray) {
        BattleManager.onCustomMessageNotification(clientID, data)
    }
}
