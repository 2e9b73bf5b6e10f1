/*
 * Body of syncRelation, built by RelationLiteRepository.syncRelationship; the friend's ids stay
 * empty when the caller passes none.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SyncRelationshipRequest(
    val action: Int,
    val nickname: String,
    @SerialName("friend_nickname") val friendNickname: String,
    @SerialName("friend_open_id") val friendOpenId: String = "",
    @SerialName("friend_union_id") val friendUnionId: String = "",
)
