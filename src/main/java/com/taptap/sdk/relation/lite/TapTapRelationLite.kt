package com.taptap.sdk.relation.lite

import com.taptap.sdk.initializer.api.check.TapSdkChecker
import com.taptap.sdk.relation.lite.internal.TapRelationLiteInternal
import com.taptap.sdk.relation.lite.internal.TapTapRelationLiteCallback
import com.taptap.sdk.relation.lite.internal.TapTapRelationLiteInviteCallback
import com.taptap.sdk.relation.lite.internal.TapTapRelationRequestCallback

/**
 * Every entry point returns silently when TapSdkChecker.checkInitialize() fails, so nothing is
 * forwarded to TapRelationLiteInternal and no callback is invoked.
 */
object TapTapRelationLite {
    /**
     * 跳转到 TapTap 用户主页.
     *
     * 打开 TapTap 用户主页.
     *
     * @param openId 用户的 openId
     * @param unionId Developer 获取到的 TapTap 用户的 unionId 值
     */
    @JvmOverloads
    @JvmStatic
    fun showTapUserProfile(openId: String = "", unionId: String = "") {
        // @JvmOverloads gives Java callers overloads that omit openId and/or unionId. The list
        // methods below have defaults but no @JvmOverloads, so Java must pass every argument.
        if (!TapSdkChecker.checkInitialize()) return
        TapRelationLiteInternal.showTapUserProfile(openId, unionId)
    }

    /**
     * 邀请 TapTap 好友玩此款游戏.
     */
    @JvmStatic
    fun inviteGame() {
        if (!TapSdkChecker.checkInitialize()) return
        TapRelationLiteInternal.inviteGame()
    }

    /**
     * 邀请 TapTap 好友组队一起玩此款游戏.
     *
     * @param teamId: 组队 ID
     */
    @JvmStatic
    fun inviteTeam(teamId: String) {
        if (!TapSdkChecker.checkInitialize()) return
        TapRelationLiteInternal.inviteTeam(teamId)
    }

    /**
     * 获取 TapTap 推导的游戏好友列表.
     *
     * @param nextPageToken 分页定位符
     * @param callback TapTap 好友列表回调
     */
    @JvmStatic
    fun getFriendsList(nextPageToken: String = "", callback: TapTapRelationRequestCallback) {
        // If the SDK is not initialized, the callback is never called, so a caller waiting on it
        // for a page gets no result at all.
        if (!TapSdkChecker.checkInitialize()) return
        TapRelationLiteInternal.getFriendsList(nextPageToken, callback)
    }

    /**
     * 获取 TapTap 关注列表.
     *
     * @param nextPageToken 分页定位符
     * @param callback TapTap 关注列表回调
     */
    @JvmStatic
    fun getFollowingList(nextPageToken: String = "", callback: TapTapRelationRequestCallback) {
        if (!TapSdkChecker.checkInitialize()) return
        TapRelationLiteInternal.getFollowingList(nextPageToken, callback)
    }

    /**
     * 获取 TapTap 粉丝列表.
     *
     * @param nextPageToken: 分页定位符
     * @param callback TapTap 粉丝列表回调
     */
    @JvmStatic
    fun getFansList(nextPageToken: String = "", callback: TapTapRelationRequestCallback) {
        if (!TapSdkChecker.checkInitialize()) return
        TapRelationLiteInternal.getFansList(nextPageToken, callback)
    }

    /**
     * 向 TapTap 同步关系链列表上报.
     *
     * @param action 关系链变化的动作
     * @param nickname 用户昵称
     * @param friendNickname 关系链中好友的昵称
     * @param friendOpenId 关系链中好友的 openId
     * @param callback 上报的回调结果
     */
    @JvmStatic
    fun syncRelationshipWithOpenId(
        action: Int,
        nickname: String,
        friendNickname: String,
        friendOpenId: String,
        callback: TapTapRelationRequestCallback? = null,
    ) {
        // The callback is optional. It is also skipped entirely when the SDK is not initialized.
        if (!TapSdkChecker.checkInitialize()) return
        TapRelationLiteInternal.syncRelationshipWithOpenId(
            action = action,
            nickname = nickname,
            friendNickname = friendNickname,
            friendOpenId = friendOpenId,
            callback = callback,
        )
    }

    /**
     * Same as syncRelationshipWithOpenId, except the friend is identified by unionId instead of
     * openId.
     */
    @JvmStatic
    fun syncRelationshipWithUnionId(
        action: Int,
        nickname: String,
        friendNickname: String,
        friendUnionId: String,
        callback: TapTapRelationRequestCallback? = null,
    ) {
        if (!TapSdkChecker.checkInitialize()) return
        TapRelationLiteInternal.syncRelationshipWithUnionId(
            action = action,
            nickname = nickname,
            friendNickname = friendNickname,
            friendUnionId = friendUnionId,
            callback = callback,
        )
    }

    /**
     * 注册关系链组件列表事件监听.
     *
     * @param callback 回调实例
     */
    @JvmStatic
    fun registerRelationLiteCallback(
        callback: TapTapRelationLiteCallback,
    ) {
        if (!TapSdkChecker.checkInitialize()) return
        TapRelationLiteInternal.registerRelationLiteCallback(callback)
    }

    /**
     * 解注册关系链组件列表事件监听.
     *
     * @param callback 回调实例，用于解注册使用
     */
    @JvmStatic
    fun unregisterRelationLiteCallback(
        callback: TapTapRelationLiteCallback,
    ) {
        if (!TapSdkChecker.checkInitialize()) return
        TapRelationLiteInternal.unregisterRelationLiteCallback(callback)
    }

    /**
     * 注册关系链组件邀请事件监听.
     *
     * @param callback 回调实例
     */
    @JvmStatic
    fun registerRelationLiteInviteCallback(
        callback: TapTapRelationLiteInviteCallback,
    ) {
        if (!TapSdkChecker.checkInitialize()) return
        TapRelationLiteInternal.registerRelationLiteInviteCallback(callback)
    }

    /**
     * 解注册关系链组件邀请事件监听.
     *
     * @param callback 回调实例，用于解注册使用
     */
    @JvmStatic
    fun unregisterRelationLiteInviteCallback(
        callback: TapTapRelationLiteInviteCallback,
    ) {
        if (!TapSdkChecker.checkInitialize()) return
        TapRelationLiteInternal.unregisterRelationLiteInviteCallback(callback)
    }
}
