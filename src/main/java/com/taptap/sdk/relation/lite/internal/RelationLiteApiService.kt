/*
 * Declares the HTTP endpoints of the relation feature as a Retrofit interface. Every call is a
 * suspend function, so callers must invoke it from a coroutine, and Retrofit converts each
 * response body into the declared model type. Fixed paths resolve against the client's base URL.
 * The two @Url methods take their whole address from the caller.
 */
package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.relation.lite.internal.model.FriendsFollowItem
import com.taptap.sdk.relation.lite.internal.model.FriendsList
import com.taptap.sdk.relation.lite.internal.model.MessageSendRequest
import com.taptap.sdk.relation.lite.internal.model.MessageShareRequest
import com.taptap.sdk.relation.lite.internal.model.RelationLiteUserList
import com.taptap.sdk.relation.lite.internal.model.SendMessageResult
import com.taptap.sdk.relation.lite.internal.model.SendSharingMessageResult
import com.taptap.sdk.relation.lite.internal.model.SyncRelationshipRequest
import com.taptap.sdk.relation.lite.internal.model.UserFollowRequest
import com.taptap.sdk.relation.lite.internal.model.UserProfile
import com.taptap.sdk.base.network.annotation.Module
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Url

@Module(name = "TapRelationLite", version = "4.10.9")
internal interface RelationLiteApiService {
    @POST("/friend-lite/v1/sync")
    suspend fun syncRelation(@Body params: SyncRelationshipRequest)

    @GET
    suspend fun getFriendsList(@Url url: String): FriendsList

    /**
     * With the default empty map, no query parameters are added beyond those already in the URL.
     */
    @GET
    suspend fun getRelationLiteUserList(
        @Url url: String, @QueryMap params: Map<String, String> = emptyMap()
    ): RelationLiteUserList

    @POST("/friendship/v1/create")
    suspend fun followUser(@Body params: UserFollowRequest): FriendsFollowItem

    /**
     * Takes a plain string map as the body rather than a request model, unlike followUser.
     */
    @POST("/friendship/v1/delete")
    suspend fun unfollowUser(@Body params: Map<String, String>): FriendsFollowItem

    @POST("/message/v1/send")
    suspend fun sendMessage(@Body params: MessageSendRequest): SendMessageResult

    @GET("/account/v1/profile")
    suspend fun fetchUserProfile(@QueryMap params: Map<String, String>): UserProfile

    @POST("/message/v1/share")
    suspend fun sendSharingMessage(@Body params: MessageShareRequest): SendSharingMessageResult
}
