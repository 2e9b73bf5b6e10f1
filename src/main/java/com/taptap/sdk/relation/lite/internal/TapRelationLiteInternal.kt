/*
 * Coordinates the relation-lite feature from one shared object. It keeps the registered callback
 * lists, the relation URLs read from the initializer service, and a single pending invite payload.
 * An invite link goes from openUrl through parseInvitePayload into the pending slot.
 * flushPendingInvitePayloadsIfNeeded delivers it only after onInit has set didInit and at least
 * one invite callback is registered. Each public action creates a session id, tracks its start,
 * checks login (and the friends scope for the list queries), then opens an activity or calls
 * RelationLiteRepository and reports the outcome to the tracker and to the callers.
 */
package com.taptap.sdk.relation.lite.internal

import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.extensions.isLandscape
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.login.TapTapLoginCallback
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.profile.support.TapTapProfile
import com.taptap.sdk.relation.lite.R
import com.taptap.sdk.relation.lite.internal.extensions.appendSessionPlaceholder
import com.taptap.sdk.relation.lite.internal.extensions.getErrorMessage
import com.taptap.sdk.relation.lite.internal.model.RelationLiteUserList
import com.taptap.sdk.relation.lite.internal.ui.portrait.PortraitMessengerActivity
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

/**
 * One shared instance holds all state, so callback lists, URLs and the pending invite are common
 * to every caller in the process.
 */
internal object TapRelationLiteInternal {

    /**
     * Referring to ServiceManagerComponent makes its object initialize when this object first
     * loads, before either lazy service lookup below can run.
     */
    init {
        ServiceManagerComponent
    }

    /**
     * Resolved on first use. The non-null cast throws if the service manager returns null or an
     * object of another type.
     */
    private val initializerService: InitializerService by lazy {
        ServiceManager.getService(InitializerService::class.java) as InitializerService
    }
    private val loginService: LoginService by lazy {
        ServiceManager.getService(LoginService::class.java) as LoginService
    }
    /**
     * Set only by onInit. Until then openUrl skips scheme validation and the flush keeps any
     * payload waiting.
     */
    private var didInit = false
    /**
     * Holds at most one invite. A second openUrl before delivery replaces the first, so only the
     * latest link reaches callbacks.
     */
    private var pendingInvitePayload: RelationLiteInvitePayload? = null;

    /**
     * Written under "KEY_TARGET_PAGE" in the launch intents. Only PAGE_INVITE_LIST is used by the
     * methods here.
     */
    const val PAGE_INVITE_LIST = 1
    const val PAGE_USER_PROFILE = 2

    /**
     * tapAppId and the three URL fields start empty and are refilled from the initializer service
     * by doOnLoggedIn, inviteGame and inviteTeam.
     */
    var tapAppId: String = ""
    /**
     * No method of this object assigns clientId. While it is empty, isValidInviteScheme rejects
     * every scheme, so no invite can be delivered.
     */
    var clientId: String = ""
    var goTapUrl: String = ""
    var goTapUri: String = ""
    var goTapAddFriendUri: String = ""
    var region: RegionType = RegionType.CN

    /**
     * The notify methods copy this list under its lock before calling the listeners.
     */
    private val keyboardChangeCallbacks: MutableList<KeyboardChangeCallback> = mutableListOf()
    private val relationLiteCallbacks: MutableList<TapTapRelationLiteCallback> = mutableListOf()
    /**
     * Receives parsed invite links. Registering one can release an invite that is already pending.
     */
    private val relationLiteInviteCallbacks: MutableList<TapTapRelationLiteInviteCallback> = mutableListOf()

    /**
     * 游戏登录回调
     */
    private val loginCallback = object : TapTapLoginCallback {
        // Registered with the login service in onInit, so it only hears status changes after
        // initialization.
        override fun onLoginStatusChange(status: Int) {
            logInfo("loginCallback: status=$status")
            // Only status 200001 refreshes the relation URLs. Every other status is logged and
            // ignored.
            if (status == 200001) {
                doOnLoggedIn()
            }
        }
    }

    /**
     * The flush runs before the login callback is registered, so a link that arrived before init
     * reaches any invite callback that is already registered.
     */
    fun onInit() {
        didInit = true
        flushPendingInvitePayloadsIfNeeded()
        loginService.registerTapLoginCallback(loginCallback)
    }

    /**
     * Reads the app id and the "uri" and "browser" relation URLs. Any value that is missing
     * becomes an empty string.
     */
    fun doOnLoggedIn() {
        tapAppId = initializerService.getAppId()?.toString() ?: ""
        goTapAddFriendUri = initializerService.getRelationAddFriendUrl() ?: ""
        goTapUri = initializerService.getRelationUrl("uri") ?: ""
        goTapUrl = initializerService.getRelationUrl("browser") ?: ""

        // Only non-empty URLs get the session placeholder, so URLs that are not configured stay
        // empty instead of holding just the placeholder. The browser URL passes true to the helper
        // and the uri form does not.
        if(goTapUri.isNotEmpty()) {
            goTapUri = goTapUri.appendSessionPlaceholder();
        }
        if(goTapUrl.isNotEmpty()) {
            goTapUrl = goTapUrl.appendSessionPlaceholder(true);
        }
    }

    /**
     * Duplicates are found with contains, so equality decides them. A repeat registration is
     * tracked as a failure and the list is left unchanged.
     */
    fun registerRelationLiteCallback(callback: TapTapRelationLiteCallback) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart("registerRelationLiteCallback", sessionId)
        if (!relationLiteCallbacks.contains(callback)) {
            RelationLiteTracker.trackSuccess("registerRelationLiteCallback", sessionId)
            relationLiteCallbacks.add(callback)
        } else {
            RelationLiteTracker.trackFail("registerRelationLiteCallback", sessionId, message = "callback has already registered")
        }
    }

    /**
     * Removing a callback that was never registered does nothing, but it is still tracked as a
     * success.
     */
    fun unregisterRelationLiteCallback(callback: TapTapRelationLiteCallback) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart("unregisterRelationLiteCallback", sessionId)
        relationLiteCallbacks.remove(callback)
        RelationLiteTracker.trackSuccess("unregisterRelationLiteCallback", sessionId)
    }

    /**
     * Adds the callback, then flushes, so an invite that was waiting for a listener is delivered
     * at once to the new callback and to any already registered.
     */
    fun registerRelationLiteInviteCallback(callback: TapTapRelationLiteInviteCallback) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart("registerRelationLiteInviteCallback", sessionId)
        if (!relationLiteInviteCallbacks.contains(callback)) {
            relationLiteInviteCallbacks.add(callback)
            flushPendingInvitePayloadsIfNeeded()
            RelationLiteTracker.trackSuccess("registerRelationLiteInviteCallback", sessionId)
        } else {
            RelationLiteTracker.trackFail("registerRelationLiteInviteCallback", sessionId, message = "callback has already registered")
        }
    }

    fun unregisterRelationLiteInviteCallback(callback: TapTapRelationLiteInviteCallback) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart("unregisterRelationLiteInviteCallback", sessionId)
        relationLiteInviteCallbacks.remove(callback)
        RelationLiteTracker.trackSuccess("unregisterRelationLiteInviteCallback", sessionId)
    }

    fun openUrl(uri: Uri?): Boolean {
        val payload = parseInvitePayload(uri) ?: return false
        // Before init the scheme cannot be checked yet. The payload is kept and checked again in
        // the flush once didInit is true.
        if (didInit && !isValidInviteScheme(payload.scheme)) {
            return false
        }
        pendingInvitePayload = payload
        flushPendingInvitePayloadsIfNeeded()
        return true
    }

    /**
     * Checks run in a fixed order. Before init the payload is left alone. A wrong scheme discards
     * it. With no listeners it stays pending for a later registration.
     */
    private fun flushPendingInvitePayloadsIfNeeded() {
        if (!didInit) {
            return
        }
        val payload = pendingInvitePayload ?: return
        if (!isValidInviteScheme(payload.scheme)) {
            pendingInvitePayload = null
            return
        }
        if (relationLiteInviteCallbacks.isEmpty()) {
            return
        }
        // The slot is cleared before dispatch, so an invite that a callback stores while handling
        // this one is not erased afterwards. Iterating an array copy lets callbacks register or
        // unregister during dispatch without disturbing the loop.
        pendingInvitePayload = null
        relationLiteInviteCallbacks.toTypedArray().forEach { callback ->
            if (payload.type == "invite_team") {
                callback.onTeamInviteReceived(payload.openId, payload.unionId, payload.teamId)
            } else {
                callback.onGameInviteReceived(payload.openId, payload.unionId)
            }
        }
    }

    private fun parseInvitePayload(uri: Uri?): RelationLiteInvitePayload? {
        if (uri == null) {
            return null
        }
        val scheme = uri.scheme ?: return null
        // The prefix check ignores case. The scheme is stored in its original case and compared
        // again later against clientId.
        if (!scheme.lowercase().startsWith("tds")) {
            return null
        }
        // The host is matched without regard to case and stored in lowercase, so later checks
        // compare against fixed strings.
        val type = when (uri.host?.lowercase()) {
            "invite_game" -> "invite_game"
            "invite_team" -> "invite_team"
            else -> return null
        }
        // Parameters that are absent come back as empty strings, never null, which the emptiness
        // checks below rely on.
        val openId = uri.getQueryParameterPreservingPlus("open_id")
        val unionId = uri.getQueryParameterPreservingPlus("union_id")
        val teamId = uri.getQueryParameterPreservingPlus("team_id")
        // At least one of the two user ids is required. A team invite also needs a team id.
        if (openId.isEmpty() && unionId.isEmpty()) {
            return null
        }
        if (type == "invite_team" && teamId.isEmpty()) {
            return null
        }
        return RelationLiteInvitePayload(scheme, type, openId, unionId, teamId)
    }

    /**
     * Reads a query value from the raw query, keeping '+' as it is instead of turning it into a space.
     */
    private fun Uri.getQueryParameterPreservingPlus(key: String): String {
        // Scans the raw query and returns the first matching key. A key without "=" yields "".
        // Example: for "open_id=a+b&team_id=" the open_id value is "a+b" and the team_id value is
        // "".
        val rawQuery = encodedQuery ?: return ""
        rawQuery.split("&").forEach { pair ->
            val separatorIndex = pair.indexOf("=")
            val rawKey = if (separatorIndex < 0) pair else pair.substring(0, separatorIndex)
            // Keys are decoded before comparison, so an encoded key still matches the plain name.
            if (Uri.decode(rawKey) == key) {
                val rawValue = if (separatorIndex < 0) "" else pair.substring(separatorIndex + 1)
                return Uri.decode(rawValue)
            }
        }
        return ""
    }

    /**
     * Matching ignores case. Example: clientId "AbC" and scheme "TDSabc" both lowercase to
     * "tdsabc", so the scheme is accepted.
     */
    private fun isValidInviteScheme(scheme: String?): Boolean {
        if (scheme == null) {
            return false
        }
        val normalizedScheme = scheme.lowercase()
        // An empty clientId would let the bare scheme "tds" match, so an empty id is rejected
        // first.
        if (clientId.isEmpty()) {
            return false
        }
        return normalizedScheme == "tds$clientId".lowercase()
    }

    /**
     * Iterates a copy, so a callback can unregister itself during notification. Every gated method
     * sends 700001 here when login is missing.
     */
    fun notifyRelationLiteResult(code: Int) {
        relationLiteCallbacks.toTypedArray().forEach {
            it.onRelationLiteResult(code)
        }
    }

    /**
     * 通知键盘显示
     */
    fun notifyKeyboardShow() {
        // An exception from one listener is caught and logged, and it stops the listeners after it
        // from being called for this event.
        try {
            logInfo("Keyboard shown")
            // The list is copied under its lock so listeners run without holding the lock.
            val callbacks = synchronized(keyboardChangeCallbacks) {
                keyboardChangeCallbacks.toList()
            }
            callbacks.forEach { it.onKeyboardShow() }
        } catch (e: Exception) {
            logInfo("Error notifying keyboard show: ${e.message}")
        }
    }

    /**
     * 通知键盘隐藏
     */
    fun notifyKeyboardHidden() {
        try {
            logInfo("Keyboard hidden")
            // Same snapshot-then-dispatch pattern as notifyKeyboardShow, for the hidden event.
            val callbacks = synchronized(keyboardChangeCallbacks) {
                keyboardChangeCallbacks.toList()
            }
            callbacks.forEach { it.onKeyboardHidden() }
        } catch (e: Exception) {
            logInfo("Error notifying keyboard hidden: ${e.message}")
        }
    }

    /**
     * 通知键盘高度变化
     */
    fun notifyKeyboardHeightChange(totalBottomHeight: Int, keyboardHeight: Int) {
        try {
            // Both heights are passed through unchanged; this method does not compute or check
            // them.
            val callbacks = synchronized(keyboardChangeCallbacks) {
                keyboardChangeCallbacks.toList()
            }
            callbacks.forEach {
                it.onKeyboardHeightChanged(totalBottomHeight, keyboardHeight)
            }
        } catch (e: Exception) {
            logInfo("Error notifying keyboard height change: ${e.message}")
        }
    }

    /**
     * 注册键盘变化回调
     */
    fun registerKeyboardChangeCallback(callback: KeyboardChangeCallback) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart("registerKeyboardChangeCallback", sessionId)
        // The duplicate check uses equality, as for the other callback lists.
        if (!keyboardChangeCallbacks.contains(callback)) {
            RelationLiteTracker.trackSuccess("registerKeyboardChangeCallback", sessionId)
            keyboardChangeCallbacks.add(callback)
        } else {
            RelationLiteTracker.trackFail("registerKeyboardChangeCallback", sessionId, message = "callback has already registered")
        }
    }

    /**
     * 取消注册键盘变化回调
     */
    fun unregisterKeyboardChangeCallback(callback: KeyboardChangeCallback) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart("unregisterKeyboardChangeCallback", sessionId)
        // Success is tracked before the removal, whether or not the callback was registered.
        RelationLiteTracker.trackSuccess("unregisterKeyboardChangeCallback", sessionId)
        keyboardChangeCallbacks.remove(callback)
    }

    /**
     * Refreshes the URL fields first, even when login is missing, so the page that opens reads
     * current values.
     */
    fun inviteGame() {
        tapAppId = initializerService.getAppId()?.toString() ?: ""
        goTapAddFriendUri = initializerService.getRelationAddFriendUrl() ?: ""
        goTapUri = initializerService.getRelationUrl("uri") ?: ""
        goTapUrl = initializerService.getRelationUrl("browser") ?: ""

        if(goTapUri.isNotEmpty()) {
            goTapUri = goTapUri.appendSessionPlaceholder();
        }
        if(goTapUrl.isNotEmpty()) {
            goTapUrl = goTapUrl.appendSessionPlaceholder(true);
        }

        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart("inviteGame", sessionId)
        // Without login, only relation-lite callbacks learn of it through 700001, and no activity
        // is started.
        if (!checkLogin()) {
            notifyRelationLiteResult(700001)
            RelationLiteTracker.trackFail("inviteGame", sessionId, message = "not login")
            return
        }

        // The kit context may not be an Activity. Starting an activity from a non-Activity context
        // on Android requires FLAG_ACTIVITY_NEW_TASK, which both branches add.
        val context = TapTapKit.getContext()
        // Landscape opens the dialog activity with no custom animation. Portrait opens the
        // messenger activity with a bottom-to-top slide passed through the options bundle.
        if (isLandscape()) {
            val intent = Intent(context, RelationDialogActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val bundle = Bundle().apply {
                putInt("KEY_TARGET_PAGE", PAGE_INVITE_LIST)
            }
            intent.putExtras(bundle)
            context.startActivity(intent)
        } else {
            val options = ActivityOptions.makeCustomAnimation(
                context,
                R.anim.anim_portrait_slide_enter_bottom_top,
                R.anim.anim_portrait_slide_exit_top_bottom
            )
            val bundle = options.toBundle()
            val intent = Intent(context, PortraitMessengerActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val data = Bundle().apply {
                putInt("KEY_TARGET_PAGE", PAGE_INVITE_LIST)
            }
            intent.putExtras(data)
            context.startActivity(intent, bundle)
        }
        RelationLiteTracker.trackSuccess("inviteGame", sessionId)
    }

    /**
     * Same flow as inviteGame, but both branches also pass teamId under "KEY_TEAM_ID". The team id
     * is forwarded as given, without any emptiness check.
     */
    fun inviteTeam(teamId: String) {
        tapAppId = initializerService.getAppId()?.toString() ?: ""
        goTapAddFriendUri = initializerService.getRelationAddFriendUrl() ?: ""
        goTapUri = initializerService.getRelationUrl("uri") ?: ""
        goTapUrl = initializerService.getRelationUrl("browser") ?: ""

        if(goTapUri.isNotEmpty()) {
            goTapUri = goTapUri.appendSessionPlaceholder();
        }
        if(goTapUrl.isNotEmpty()) {
            goTapUrl = goTapUrl.appendSessionPlaceholder(true);
        }
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart("inviteTeam", sessionId)
        if (!checkLogin()) {
            notifyRelationLiteResult(700001)
            RelationLiteTracker.trackFail("inviteTeam", sessionId, message = "not login")
            return
        }

        val context = TapTapKit.getContext()
        if (isLandscape()) {
            val intent = Intent(context, RelationDialogActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val bundle = Bundle().apply {
                putInt("KEY_TARGET_PAGE", PAGE_INVITE_LIST)
                putString("KEY_TEAM_ID", teamId)
            }
            intent.putExtras(bundle)
            context.startActivity(intent)
        } else {
            val options = ActivityOptions.makeCustomAnimation(
                context,
                R.anim.anim_portrait_slide_enter_bottom_top,
                R.anim.anim_portrait_slide_exit_top_bottom
            )
            val bundle = options.toBundle()
            val intent = Intent(context, PortraitMessengerActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val data = Bundle().apply {
                putInt("KEY_TARGET_PAGE", PAGE_INVITE_LIST)
                putString("KEY_TEAM_ID", teamId)
            }
            intent.putExtras(data)
            context.startActivity(intent, bundle)
        }
        RelationLiteTracker.trackSuccess("inviteTeam", sessionId)
    }

    /**
     * An empty nextPageToken requests the first page. Missing login reports 700001 and a missing
     * scope reports 700002, both to the caller and to the relation-lite callbacks.
     */
    fun getFriendsList(nextPageToken: String = "", callback: TapTapRelationRequestCallback) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart("getFriendsList", sessionId)
        if (!checkLogin()) {
            callback.onRequestError(700001, "not login")
            notifyRelationLiteResult(700001)
            RelationLiteTracker.trackFail("getFriendsList", sessionId, message = "not login")
            return
        }
        // Requires "user_friends" in the current account's scopes. With no account or no token,
        // the check fails.
        if (!checkFriendsScope()) {
            notifyRelationLiteResult(700002)
            callback.onRequestError(700002, "no user_friends scope")
            RelationLiteTracker.trackFail("getFriendsList", sessionId, message = "no user_friends scope")
            return
        }
        RelationLiteRepository.getFriendsList(
            nextPageToken = nextPageToken,
            object : TapTapCallback<RelationLiteUserList> {
                override fun onSuccess(result: RelationLiteUserList) {
                    RelationLiteTracker.trackSuccess("getFriendsList", sessionId)
                    // The continuation token is passed on only when the server marks the list as
                    // truncated. Example: isTruncated false with token "p2" gives "", which tells
                    // the caller there are no more pages.
                    callback.onFriendsListResult(
                        result.list,
                        if (result.isTruncated) result.nextContinuationToken else ""
                    )
                }

                override fun onFail(exception: TapTapException) {
                    // Server failures report code -1 with the exception's message or the fallback
                    // text. The relation-lite callbacks are not notified.
                    callback.onRequestError(-1, exception.getErrorMessage("获取好友列表失败"))
                    RelationLiteTracker.trackFail("getFriendsList", sessionId, message = "server request error: ${exception.message}")
                }
            }
        )
    }

    /**
     * Same gating and paging rules as getFriendsList, delivered through onFollowingListResult.
     */
    fun getFollowingList(nextPageToken: String = "", callback: TapTapRelationRequestCallback) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart("getFollowingList", sessionId)
        if (!checkLogin()) {
            notifyRelationLiteResult(700001)
            callback.onRequestError(700001, "not login")
            RelationLiteTracker.trackFail("getFollowingList", sessionId, message = "not login")
            return
        }
        if (!checkFriendsScope()) {
            notifyRelationLiteResult(700002)
            callback.onRequestError(700002, "no user_friends scope")
            RelationLiteTracker.trackFail("getFollowingList", sessionId, message = "no user_friends scope")
            return
        }
        RelationLiteRepository.getFollowingList(
            nextPageToken = nextPageToken,
            object : TapTapCallback<RelationLiteUserList> {
                override fun onSuccess(result: RelationLiteUserList) {
                    RelationLiteTracker.trackSuccess("getFollowingList", sessionId)
                    callback.onFollowingListResult(
                        result.list,
                        if (result.isTruncated) result.nextContinuationToken else ""
                    )
                }

                override fun onFail(exception: TapTapException) {
                    callback.onRequestError(-1, exception.getErrorMessage("获取关注列表失败"))
                    RelationLiteTracker.trackFail("getFollowingList", sessionId, message = "server request error: ${exception.message}")
                }
            }
        )
    }

    /**
     * Same gating and paging rules as getFriendsList, delivered through onFansListResult.
     */
    fun getFansList(nextPageToken: String = "", callback: TapTapRelationRequestCallback) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart("getFansList", sessionId)
        if (!checkLogin()) {
            callback.onRequestError(700001, "not login")
            notifyRelationLiteResult(700001)
            RelationLiteTracker.trackFail("getFansList", sessionId, message = "not login")
            return
        }
        if (!checkFriendsScope()) {
            notifyRelationLiteResult(700002)
            callback.onRequestError(700002, "no user_friends scope")
            RelationLiteTracker.trackFail("getFansList", sessionId, message = "no user_friends scope")
            return
        }
        RelationLiteRepository.getFansList(
            nextPageToken = nextPageToken,
            object : TapTapCallback<RelationLiteUserList> {
                override fun onSuccess(result: RelationLiteUserList) {
                    RelationLiteTracker.trackSuccess("getFansList", sessionId)
                    callback.onFansListResult(
                        result.list,
                        if (result.isTruncated) result.nextContinuationToken else ""
                    )
                }

                override fun onFail(exception: TapTapException) {
                    callback.onRequestError(-1, exception.getErrorMessage("获取粉丝列表失败"))
                    RelationLiteTracker.trackFail("getFansList", sessionId, message = "server request error: ${exception.message}")
                }
            }
        )
    }

    /**
     * Only login is checked, not the friends scope. Because the callback is optional, outcomes may
     * go only to the tracker. Success and failure echo friendOpenId with an empty union id.
     */
    fun syncRelationshipWithOpenId(
        action: Int,
        nickname: String,
        friendNickname: String,
        friendOpenId: String,
        callback: TapTapRelationRequestCallback? = null
    ) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart("syncRelationshipWithOpenId", sessionId)
        if (!checkLogin()) {
            callback?.onRequestError(700001, "not login")
            notifyRelationLiteResult(700001)
            RelationLiteTracker.trackFail("syncRelationshipWithOpenId", sessionId, message = "not login")
            return
        }
        RelationLiteRepository.syncRelationship(
            action,
            nickname,
            friendNickname,
            friendOpenId = friendOpenId,
            callback = object : TapTapCallback<Boolean> {
                override fun onSuccess(result: Boolean) {
                    callback?.onSyncRelationshipSuccess(friendOpenId, "")
                    RelationLiteTracker.trackSuccess("syncRelationshipWithOpenId", sessionId)
                }

                override fun onFail(exception: TapTapException) {
                    callback?.onSyncRelationshipFail(exception.message, friendOpenId, "")
                    RelationLiteTracker.trackFail("syncRelationshipWithOpenId", sessionId, message = "server request error: ${exception.message}")
                }

            }
        )
    }

    /**
     * Same as syncRelationshipWithOpenId but identifies the friend by union id. The open id slot
     * in both results is empty.
     */
    fun syncRelationshipWithUnionId(
        action: Int,
        nickname: String,
        friendNickname: String,
        friendUnionId: String,
        callback: TapTapRelationRequestCallback? = null
    ) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart("syncRelationshipWithUnionId", sessionId)
        if (!checkLogin()) {
            callback?.onRequestError(700001, "not login")
            notifyRelationLiteResult(700001)
            RelationLiteTracker.trackFail("syncRelationshipWithUnionId", sessionId, message = "not login")
            return
        }
        RelationLiteRepository.syncRelationship(
            action,
            nickname,
            friendNickname,
            friendUnionId = friendUnionId,
            callback = object : TapTapCallback<Boolean> {
                override fun onSuccess(result: Boolean) {
                    callback?.onSyncRelationshipSuccess("", friendUnionId)
                    RelationLiteTracker.trackSuccess("syncRelationshipWithUnionId", sessionId)
                }

                override fun onFail(exception: TapTapException) {
                    callback?.onSyncRelationshipFail(exception.message, "", friendUnionId)
                    RelationLiteTracker.trackFail("syncRelationshipWithUnionId", sessionId, message = "server request error: ${exception.message}")
                }
            }
        )
    }

    /**
     * After the login check, the ids go straight to the profile module without any emptiness
     * check.
     */
    fun showTapUserProfile(openId: String, unionId: String) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart("showTapUserProfile", sessionId)
        if (!checkLogin()) {
            notifyRelationLiteResult(700001)
            RelationLiteTracker.trackFail("showTapUserProfile", sessionId, message = "not login")
            return
        }

        TapTapProfile.showProfile(openId, unionId)

        RelationLiteTracker.trackSuccess("showTapUserProfile", sessionId)
    }

    /**
     * A login counts only when the current account's access token has a non-empty kid. A null
     * account, token or kid all count as logged out.
     */
    private fun checkLogin(): Boolean {
        val kid = loginService.getCurrentTapAccount()?.accessToken?.kid
        return !kid.isNullOrEmpty()
    }

    /**
     * Any null along the account, token or scopes chain makes the result false.
     */
    private fun checkFriendsScope(): Boolean {
        val scopes = this.loginService.getCurrentTapAccount()?.sdkToken?.scopes
        return scopes?.contains("user_friends") ?: false;
    }

}
