/*
 * Groups the notifications a game can receive from online battle: room, player, message, frame
 * sync and service events, each as a method with an empty default body. Room and player events
 * pass plain String ids with Int codes or statuses, while frame sync start and each received frame
 * arrive as FrameSyncInfo and FrameData objects.
 */
package com.taptap.sdk.battle

import com.taptap.sdk.battle.model.FrameData
import com.taptap.sdk.battle.model.FrameSyncInfo
import com.taptap.sdk.battle.model.PlayerInfo

/**
 * Since every method already returns Unit by default, an implementation may override only the
 * callbacks it cares about and leave the rest silent.
 */
interface TapOnlineBattleCallback {
    /**
     * 在房间属性更改时调用
     */
    fun onRoomPropertiesChanged(id: String, name: String, customProperties: String) = Unit

    /**
     * 在服务断开时调用
     */
    fun onDisconnected(code: Int, msg: String) = Unit

    /**
     * 在玩家进入房间时调用
     */
    fun onPlayerEntered(roomId: String, playerInfo: PlayerInfo) = Unit

    /**
     * 在玩家离开房间时调用
     */
    fun onPlayerLeft(
        roomId: String,
        roomOwnerId: String,
        playerId: String
    ) = Unit

    /**
     * 在玩家因离线离开房间时调用
     */
    fun onPlayerOffline(roomId: String, roomOwnerId: String, playerId: String) = Unit

    /**
     * 在玩家状态更改时调用
     */
    fun onPlayerCustomStatusChanged(playerId: String, status: Int) = Unit

    /**
     * 在玩家自定义属性更改时调用
     */
    fun onPlayerCustomPropertiesChanged(playerId: String, properties: String) = Unit

    /**
     * 在玩家被踢出房间时调用
     */
    fun onPlayerKicked(roomId: String, playerId: String) = Unit

    /**
     * 在收到自定义消息时调用
     */
    fun onCustomMessageReceived(playerId: String, msg: String) = Unit

    /**
     * 在帧同步开始时调用
     */
    fun onFrameSyncStarted(frameSyncInfo: FrameSyncInfo) = Unit

    /**
     * 在帧同步停止时调用
     */
    fun onFrameSyncStopped(roomId: String, frameSyncId: Int, reason: Int) = Unit

    /**
     * 在收到帧数据时调用
     */
    fun onFrameReceived(frameData: FrameData) = Unit

    /**
     * 在服务器出现错误时调用
     */
    fun onBattleServiceError() = Unit
}
