/*
 * Holds one page of relation entries with a continuation token and a truncation flag.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to an empty list, an empty token and false.
 */
@Serializable
internal data class RelationLiteUserList(
    @SerialName("list")
    val list: List<RelationLiteUserItem> = emptyList(),
    @SerialName("next_continuation_token")
    val nextContinuationToken: String = "",
    @SerialName("is_truncated")
    val isTruncated: Boolean = false
)
