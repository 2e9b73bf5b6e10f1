/*
 * A serializable account response holding one user, which falls back to a no-argument
 * SdkUserInfo() when the field is missing.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.Serializable

@Serializable
internal data class SdkAccountResponse(
    val user: SdkUserInfo = SdkUserInfo(),
)
