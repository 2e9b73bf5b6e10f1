/*
 * Serializable message parameters with snake_case JSON keys; every field has a default, so JSON
 * lacking a key still decodes.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class MessageParams(
    @SerialName("obj_type")
    val objType: String = "",
    @SerialName("obj_id")
    val objId: String = "",
    @SerialName("extra")
    val extra: Extra = Extra(),
)
