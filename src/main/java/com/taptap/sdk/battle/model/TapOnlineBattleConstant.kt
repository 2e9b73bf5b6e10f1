/*
 * Gathers the online battle error codes as compile-time Int constants, so callers compare results
 * against named values; the object holds no state.
 */
package com.taptap.sdk.battle.model

object TapOnlineBattleConstant {
    /**
     * Negative codes name invalid parameters or a failed internal initialization.
     */
    const val ERROR_INVALID_PARAMS = -1
    const val ERROR_INIT_INTERNAL_FAILED = -2
    const val ERROR_SYSTEM_ERROR = 1
    const val ERROR_SDK_ERROR = 2
    const val ERROR_REQUEST_RATE_LIMIT_EXCEEDED = 3
    const val ERROR_MALICIOUS_USER = 4
    const val ERROR_TOO_MANY_CONNECTIONS = 5
    const val ERROR_NETWORK_ERROR = 6

    /**
     * Codes 11 to 30 cover request, authorization, room and frame-sync errors; no constant uses
     * 27.
     */
    const val ERROR_INVALID_REQUEST = 11
    const val ERROR_INVALID_AUTHORIZATION = 12
    const val ERROR_UNAUTHORIZED = 13
    const val ERROR_ALREADY_CONNECTED = 14
    const val ERROR_PREVIOUS_REQUEST_IN_PROGRESS = 15
    const val ERROR_UNIMPLEMENTED = 16
    const val ERROR_FORBIDDEN = 17
    const val ERROR_ROOM_TEMPLATE_NOT_FOUND = 18
    const val ERROR_ROOM_COUNT_LIMIT_EXCEEDED = 19
    const val ERROR_NOT_IN_ROOM = 20
    const val ERROR_ALREADY_IN_ROOM = 21
    const val ERROR_NOT_ROOM_OWNER = 22
    const val ERROR_ROOM_FULL = 23
    const val ERROR_ROOM_NOT_EXIST = 24
    const val ERROR_FRAME_SYNC_NOT_STARTED = 25
    const val ERROR_FRAME_SYNC_ALREADY_STARTED = 26
    const val ERROR_FRAME_INPUT_SIZE_LIMIT_EXCEEDED = 28
    const val ERROR_FRAME_INPUT_COUNT_LIMIT_EXCEEDED = 29
    const val ERROR_PLAYER_NOT_FOUND = 30
    /**
     * Codes from 100 upward cover unknown errors, missing init or login, and launch outside the
     * Tap client.
     */
    const val ERROR_UNKNOWN = 100
    const val ERROR_NOT_INIT_OR_LOGIN = 101
    const val ERROR_NOT_LAUNCHED_BY_TAP_CLIENT = 200
}
