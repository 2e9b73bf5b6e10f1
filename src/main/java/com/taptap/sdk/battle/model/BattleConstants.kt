package com.taptap.sdk.battle.model

/**
 * 对战系统常量类
 */
public object BattleConstants {

    /**
     * 房间状态常量
     */
    public object RoomStatus {
        /** 未开始 */
        public const val NOT_STARTED: Int = 0

        /** 进行中 */
        public const val IN_PROGRESS: Int = 1

        /** 已结束 */
        public const val ENDED: Int = 2
    }

    /**
     * 玩家状态常量
     */
    public object PlayerStatus {
        /** 在线 */
        public const val ONLINE: Int = 1

        /** 下线 */
        public const val OFFLINE: Int = 0
    }

    /**
     * 消息接收者类型常量
     */
    public object MessageReceiverType {
        /** 除发送方以外的所有玩家 */
        public const val ALL_EXCEPT_SENDER: Int = 0

        /** 特定玩家 */
        public const val SPECIFIC_PLAYERS: Int = 1
    }

    /**
     * 对战停止原因常量
     */
    public object BattleStopReason {
        /** 房主主动停止 */
        public const val OWNER_STOPPED: Int = 0

        /** 超时自动停止 */
        public const val TIMEOUT: Int = 1
    }

    /**
     * 房间限制常量
     */
    public object RoomLimit {
        /** 最大玩家数 */
        public const val MAX_PLAYER_COUNT: Int = 20

        /** 最小玩家数 */
        public const val MIN_PLAYER_COUNT: Int = 1

        /** 获取房间列表默认数量 */
        public const val DEFAULT_ROOM_LIST_LIMIT: Int = 20

        /** 获取房间列表最大数量 */
        public const val MAX_ROOM_LIST_LIMIT: Int = 100
    }

    /**
     * 对战限制常量
     */
    public object BattleLimit {
        /** 对战最大持续时间（分钟） */
        public const val MAX_DURATION_MINUTES: Int = 30
    }

    /**
     * 大小限制常量（字节）
     */
    public object SizeLimit {
        /** 房间名称最大字节数 */
        public const val ROOM_NAME_MAX_BYTES: Int = 64

        /** 房间类型最大字节数 */
        public const val ROOM_TYPE_MAX_BYTES: Int = 32

        /** 匹配参数 Key 最大字节数 */
        public const val MATCH_PARAM_KEY_MAX_BYTES: Int = 32

        /** 匹配参数值最大字节数 */
        public const val MATCH_PARAM_VALUE_MAX_BYTES: Int = 64

        /** 匹配参数最大组数 */
        public const val MATCH_PARAMS_MAX_COUNT: Int = 3

        /** 房间自定义属性最大字节数 */
        public const val ROOM_CUSTOM_PROPERTIES_MAX_BYTES: Int = 2048

        /** 玩家自定义属性最大字节数 */
        public const val PLAYER_CUSTOM_PROPERTIES_MAX_BYTES: Int = 2048

        /** 自定义消息内容最大字节数 */
        public const val CUSTOM_MESSAGE_MAX_BYTES: Int = 2048

        /** 战斗输入最大字节数 */
        public const val BATTLE_INPUT_MAX_BYTES: Int = 1024

        /** 消息接收者最大数量 */
        public const val MESSAGE_RECEIVERS_MAX_COUNT: Int = 20
    }
}
