/*
 * Int extensions that compare a raw status code with the room and player constants.
 */
@file:JvmName("BattleConstantsKt")

package com.taptap.sdk.battle.model

/** 是否进行中 */
internal fun Int.isInProgress(): Boolean {
    return this == BattleConstants.RoomStatus.IN_PROGRESS
}

/** 是否未开始 */
internal fun Int.isNotStarted(): Boolean {
    return this == BattleConstants.RoomStatus.NOT_STARTED
}

/** 是否已结束 */
internal fun Int.isEnded(): Boolean {
    return this == BattleConstants.RoomStatus.ENDED
}

/** 是否在线 */
internal fun Int.isOnline(): Boolean {
    // The codes overlap: 1 passes both isOnline and isInProgress, so only the field it came from
    // tells them apart.
    return this == BattleConstants.PlayerStatus.ONLINE
}

/** 是否离线 */
internal fun Int.isOffline(): Boolean {
    return this == BattleConstants.PlayerStatus.OFFLINE
}
