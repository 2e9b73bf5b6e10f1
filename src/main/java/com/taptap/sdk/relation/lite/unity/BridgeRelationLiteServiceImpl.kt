/*
 * Adapts the relation-lite SDK to a game-engine bridge that returns results as strings through
 * EngineBridgeCallback. Most methods forward straight to TapTapRelationLite. The sync methods turn
 * the SDK's success or failure into a JSON string, and the list methods wrap the engine callback
 * through helper functions. Two maps remember which SDK wrapper was made for each engine callback,
 * so those wrappers can later be unregistered from the SDK.
 */
package com.taptap.sdk.relation.lite.unity

import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.relation.lite.TapTapRelationLite
import com.taptap.sdk.relation.lite.internal.TapTapRelationLiteCallback
import com.taptap.sdk.relation.lite.internal.TapTapRelationLiteInviteCallback
import com.taptap.sdk.relation.lite.internal.TapTapRelationRequestCallback
import org.json.JSONObject

class BridgeRelationLiteServiceImpl : BridgeRelationLiteService {

    /**
     * Keyed by the engine callback object. Each value is the wrapper currently registered with the
     * SDK for that callback.
     */
    private val callbackMap = mutableMapOf<EngineBridgeCallback, TapTapRelationLiteCallback>()

    private val inviteCallbackMap = mutableMapOf<EngineBridgeCallback, TapTapRelationLiteInviteCallback>()

    override fun inviteGameByRelationLite() {
        TapTapRelationLite.inviteGame()
    }

    override fun getFriendsList(
        nextPageToken: String,
        callback: EngineBridgeCallback
    ) {
        TapTapRelationLite.getFriendsList(nextPageToken, friendsListCallback(callback))
    }

    override fun getFollowingList(
        nextPageToken: String,
        callback: EngineBridgeCallback
    ) {
        TapTapRelationLite.getFollowingList(nextPageToken, followingListCallback(callback))
    }

    override fun getFansList(
        nextPageToken: String,
        callback: EngineBridgeCallback
    ) {
        TapTapRelationLite.getFansList(nextPageToken, fansListCallback(callback))
    }

    override fun syncRelationshipWithOpenId(
        syncRelationAction: Int,
        nickname: String,
        friendNickname: String,
        friendOpenId: String,
        callback: EngineBridgeCallback
    ) {
        // Success yields a JSON string with success 0 and open_id, and failure yields success -1,
        // error_message and open_id. The union id is never reported here.
        TapTapRelationLite.syncRelationshipWithOpenId(syncRelationAction, nickname, friendNickname, friendOpenId, object : TapTapRelationRequestCallback() {
            override fun onSyncRelationshipSuccess(openId: String, unionId: String) {
                callback.onResult(JSONObject().also {
                    it.put("success", 0)
                    it.put("open_id", openId)
                }.toString())
            }

            override fun onSyncRelationshipFail(errorMessage: String?, openId: String, unionId: String) {
                callback.onResult(JSONObject().also {
                    it.put("success", -1)
                    // JSONObject.put with a null value removes the key, so a null error message
                    // leaves error_message out of the result.
                    it.put("error_message", errorMessage)
                    it.put("open_id", openId)
                }.toString())
            }
        })
    }

    override fun syncRelationshipWithUnionId(
        action: Int,
        nickname: String,
        friendNickname: String,
        friendUnionId: String,
        callback: EngineBridgeCallback
    ) {
        // Mirrors the open id variant, but reports only union_id in both outcomes.
        TapTapRelationLite.syncRelationshipWithUnionId(action, nickname, friendNickname, friendUnionId, object : TapTapRelationRequestCallback() {
            override fun onSyncRelationshipSuccess(openId: String, unionId: String) {
                callback.onResult(JSONObject().also {
                    it.put("success", 0)
                    it.put("union_id", unionId)
                }.toString())
            }

            override fun onSyncRelationshipFail(errorMessage: String?, openId: String, unionId: String) {
                callback.onResult(JSONObject().also {
                    it.put("success", -1)
                    it.put("error_message", errorMessage)
                    it.put("union_id", unionId)
                }.toString())
            }
        })
    }

    override fun inviteTeam(teamId: String) {
        TapTapRelationLite.inviteTeam(teamId)
    }

    override fun showTapUserProfile(openId: String, unionId: String) {
        TapTapRelationLite.showTapUserProfile(openId, unionId)
    }

    override fun registerRelationLiteCallback(callback: EngineBridgeCallback) {
        val relationLiteCallback = relationLiteCallback(callback)
        // The new wrapper is registered before the earlier one is unregistered, so for a moment
        // both are active in the SDK.
        TapTapRelationLite.registerRelationLiteCallback(relationLiteCallback)
        // A callback registered again replaces its earlier wrapper in the SDK too.
        callbackMap.put(callback, relationLiteCallback)?.let { TapTapRelationLite.unregisterRelationLiteCallback(it) }
    }

    /**
     * Takes no argument and removes every registered wrapper rather than one. It works from a
     * copied list of values, then clears the map so the wrappers are no longer referenced here.
     */
    override fun unregisterRelationLiteCallback() {
        callbackMap.values.toList().forEach {
            TapTapRelationLite.unregisterRelationLiteCallback(it)
        }
        callbackMap.clear()
    }

    override fun registerRelationLiteInviteCallback(callback: EngineBridgeCallback) {
        val inviteCallback = relationLiteInviteCallback(callback)
        TapTapRelationLite.registerRelationLiteInviteCallback(inviteCallback)
        // Invite wrappers follow the same rule: put returns the earlier wrapper for this engine
        // callback, and that wrapper is then unregistered.
        inviteCallbackMap.put(callback, inviteCallback)?.let { TapTapRelationLite.unregisterRelationLiteInviteCallback(it) }
    }

    /**
     * Like the relation callbacks, all invite wrappers are dropped together, and the map is
     * emptied only after each one has been unregistered.
     */
    override fun unregisterRelationLiteInviteCallback() {
        inviteCallbackMap.values.toList().forEach {
            TapTapRelationLite.unregisterRelationLiteInviteCallback(it)
        }
        inviteCallbackMap.clear()
    }
}
