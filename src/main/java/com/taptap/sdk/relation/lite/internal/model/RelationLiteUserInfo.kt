/*
 * A user as relation lists show it, keyed by open_id; missing fields decode as empty strings.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RelationLiteUserInfo(
    @SerialName("open_id") val openId: String = "",
    val name: String = "",
    val alias: String = "",
    val avatar: String = "",
)
