/*
 * Models one relation entry, pairing a user with a follow status and a creation time.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an entry with missing keys still deserializes.
 */
@Serializable
data class RelationLiteUserItem(
    @SerialName("follow_status")
    val followStatus: FollowStatus = FollowStatus(),
    @SerialName("created_at")
    val createdAt: Long = 0,
    @SerialName("user")
    val user: RelationLiteUserInfo = RelationLiteUserInfo()
)
