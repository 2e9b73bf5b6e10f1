/*
 * Maps the JSON key team_id to teamId; a missing key decodes as an empty string.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class Extra(
    @SerialName("team_id") val teamId: String = ""
)
