/*
 * Wraps RelationLiteApiService for the relation screens and the profile card. Each public method
 * hands a suspend block to request, which runs it on the IO dispatcher in dataStoreScope and calls
 * either onSuccess or onFail. errorText builds the failure message: for an HTTP error it is the
 * JSON message field of the error body, and otherwise it is the exception's own message.
 * followUser and unfollowUser also emit their result to RelationLiteDataStore before the callback
 * runs.
 */
package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.base.network.TapNetwork
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.relation.lite.internal.datastore.RelationLiteDataStore
import com.taptap.sdk.relation.lite.internal.datastore.dataStoreScope
import com.taptap.sdk.relation.lite.internal.model.FriendsFollowItem
import com.taptap.sdk.relation.lite.internal.model.FriendsList
import com.taptap.sdk.relation.lite.internal.model.MessageShareRequest
import com.taptap.sdk.relation.lite.internal.model.RelationLiteUserList
import com.taptap.sdk.relation.lite.internal.model.SendSharingMessageResult
import com.taptap.sdk.relation.lite.internal.model.SyncRelationshipRequest
import com.taptap.sdk.relation.lite.internal.model.UserFollowRequest
import com.taptap.sdk.relation.lite.internal.model.UserProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.HttpException

/**
 * The relation server's calls. Each answers on a background thread through its callback; a failed
 * call becomes a TapTapException with the server's message.
 */
internal object RelationLiteRepository {
    /**
     * The friends, following and fans calls share one list endpoint and differ only in the path
     * they pass.
     */
    private const val FRIENDS_PATH = "/friend-lite/v1/friends"
    private const val FOLLOWING_PATH = "/friend-lite/v1/following"
    private const val FANS_PATH = "/friend-lite/v1/fans"
    private const val INVITE_FRIENDS_PATH = "/friend-lite/v1/invite-friends"

    /**
     * Created on the first request, not when the object loads.
     */
    private val api: RelationLiteApiService by lazy { TapNetwork.create(RelationLiteApiService::class.java) }

    /**
     * onSuccess is called outside the try, so an exception thrown by the callback itself never
     * turns into onFail.
     */
    private fun <T> request(callback: TapTapCallback<T>, block: suspend () -> T) {
        dataStoreScope.launch(Dispatchers.IO) {
            val result = try {
                block()
            } catch (e: Exception) {
                callback.onFail(TapTapException(errorText(e)))
                return@launch
            }
            callback.onSuccess(result)
        }
    }

    /**
     * For example, a 403 whose body is {"message":"no scope"} gives "no scope". An empty body, a
     * non-JSON body or one without message falls back to the HTTP status message.
     */
    private fun errorText(e: Exception): String? {
        if (e !is HttpException) return e.message
        // A missing response or error body becomes "", which fails to parse and so takes the
        // status-message fallback.
        val body = e.response()?.errorBody()?.string().orEmpty()
        return try {
            TapJson.json.parseToJsonElement(body).jsonObject["message"]?.jsonPrimitive?.content
        } catch (_: Exception) {
            null
        } ?: e.message()
    }

    /**
     * An empty token asks for the first page with no query; any other token is sent as
     * next_continuation_token.
     */
    private fun pageQuery(token: String) =
        if (token.isEmpty()) emptyMap() else mapOf("next_continuation_token" to token)

    fun getFriendsList(nextPageToken: String, callback: TapTapCallback<RelationLiteUserList>) =
        request(callback) { api.getRelationLiteUserList(FRIENDS_PATH, pageQuery(nextPageToken)) }

    fun getFollowingList(nextPageToken: String, callback: TapTapCallback<RelationLiteUserList>) =
        request(callback) { api.getRelationLiteUserList(FOLLOWING_PATH, pageQuery(nextPageToken)) }

    fun getFansList(nextPageToken: String, callback: TapTapCallback<RelationLiteUserList>) =
        request(callback) { api.getRelationLiteUserList(FANS_PATH, pageQuery(nextPageToken)) }

    fun syncRelationship(
        action: Int,
        nickname: String,
        friendNickname: String,
        friendOpenId: String = "",
        friendUnionId: String = "",
        callback: TapTapCallback<Boolean>,
    ) = request(callback) {
        // The server's answer is not looked at: the result is true whenever syncRelation returns
        // without throwing.
        api.syncRelation(SyncRelationshipRequest(action, nickname, friendNickname, friendOpenId, friendUnionId))
        true
    }

    fun sendSharingMessage(request: MessageShareRequest, callback: TapTapCallback<SendSharingMessageResult>) =
        request(callback) { api.sendSharingMessage(request) }

    /** An empty nextPage asks for the first page; otherwise it is the URL the last page gave. */
    fun getFriendsListInternal(nextPage: String, callback: TapTapCallback<FriendsList>) =
        request(callback) { api.getFriendsList(nextPage.ifEmpty { INVITE_FRIENDS_PATH }) }

    fun followUser(request: UserFollowRequest, callback: TapTapCallback<FriendsFollowItem>) =
        request(callback) {
            // The emit is inside the block, so it happens before the callback, and an exception it
            // throws reaches onFail.
            api.followUser(request).also { RelationLiteDataStore.followResult.emit(it) }
        }

    fun unfollowUser(userId: String, callback: TapTapCallback<FriendsFollowItem>) =
        request(callback) {
            api.unfollowUser(mapOf("sdk_user_id" to userId)).also { RelationLiteDataStore.unfollowResult.emit(it) }
        }

    fun getUserProfile(openId: String, unionId: String, callback: TapTapCallback<UserProfile>) =
        request(callback) {
            // Empty ids are dropped from the query, so with both empty the request carries no id,
            // which the profile card uses for the current user.
            api.fetchUserProfile(mapOf("open_id" to openId, "union_id" to unionId).filterValues { it.isNotEmpty() })
        }
}
