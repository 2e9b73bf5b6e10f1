package com.taptap.sdk.battle.model

/**
 * Battle 错误代码枚举
 *
 * @property code 错误代码
 * @property description 错误描述
 */
enum class ErrorCode(val code: Int, val description: String) {
    /**
     * 未知错误
     */
    ERROR_UNKNOWN(100, "未知错误"),
    
    /**
     * 用户未登录
     */
    ERROR_NOT_LOGIN(101,"用户未登录，请先使用 TapSDK Login 完成登录"),
    
    /**
     * 系统错误
     */
    ERROR_SYSTEM_ERROR(1, "系统错误"),
    
    /**
     * SDK错误
     */
    ERROR_SDK_ERROR(2, "SDK错误"),
    
    /**
     * 请求频率超限
     */
    ERROR_REQUEST_RATE_LIMIT_EXCEEDED(3, "请求频率超限"),
    
    /**
     * 恶意用户
     */
    ERROR_MALICIOUS_USER(4, "恶意用户"),
    
    /**
     * 连接数过多
     */
    ERROR_TOO_MANY_CONNECTIONS(5, "连接数过多"),
    
    /**
     * 网络错误
     */
    ERROR_NETWORK_ERROR(6, "网络错误"),
    
    /**
     * 请求不合法
     */
    ERROR_INVALID_REQUEST(11, "请求不合法"),
    
    /**
     * 认证信息不合法
     */
    ERROR_INVALID_AUTHORIZATION(12, "认证信息不合法"),
    
    /**
     * 尚未完成登录认证
     */
    ERROR_UNAUTHORIZED(13, "尚未完成登录认证"),
    
    /**
     * 已经登录
     */
    ERROR_ALREADY_SIGNED_IN(14, "已经登录"),
    
    /**
     * 上一个请求未完成
     */
    ERROR_PREVIOUS_REQUEST_IN_PROGRESS(15, "上一个请求未完成"),
    
    /**
     * 功能未实现
     */
    ERROR_UNIMPLEMENTED(16, "功能未实现"),
    
    /**
     * 权限不足
     */
    ERROR_FORBIDDEN(17, "权限不足"),
    
    /**
     * 房间模板不存在
     */
    ERROR_ROOM_TEMPLATE_NOT_FOUND(18, "房间模板不存在"),
    
    /**
     * 房间数量超限
     */
    ERROR_ROOM_COUNT_LIMIT_EXCEEDED(19, "房间数量超限"),
    
    /**
     * 尚未加入房间
     */
    ERROR_NOT_IN_ROOM(20, "尚未加入房间"),
    
    /**
     * 已在房间中
     */
    ERROR_ALREADY_IN_ROOM(21, "已在房间中"),
    
    /**
     * 不是房主
     */
    ERROR_NOT_ROOM_OWNER(22, "不是房主"),
    
    /**
     * 房间已满
     */
    ERROR_ROOM_FULL(23, "房间已满"),
    
    /**
     * 房间不存在
     */
    ERROR_ROOM_NOT_EXIST(24, "房间不存在"),
    
    /**
     * 对战未开始
     */
    ERROR_BATTLE_NOT_STARTED(25, "对战未开始"),
    
    /**
     * 对战已开始
     */
    ERROR_BATTLE_ALREADY_STARTED(26, "对战已开始"),
    
    /**
     * 对战帧数据大小超限
     */
    ERROR_BATTLE_FRAME_DATA_SIZE_LIMIT_EXCEEDED(28, "对战帧数据大小超限"),
    
    /**
     * 对战帧输入数量超限
     */
    ERROR_BATTLE_FRAME_DATA_COUNT_LIMIT_EXCEEDED(29, "对战帧输入数量超限"),
    
    /**
     * 玩家不存在
     */
    ERROR_PLAYER_NOT_FOUND(30, "玩家不存在")
}
