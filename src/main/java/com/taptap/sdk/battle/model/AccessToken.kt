package com.taptap.sdk.battle.model

import kotlinx.serialization.Serializable

/**
 * JWT Token 结构
 */
@Serializable
internal data class AccessToken(
    /**
     * API KEY ID
     */
    val kid: String = "",
    /**
     * 加密后的 JWT Token
     */
    val key: String = "",
)
