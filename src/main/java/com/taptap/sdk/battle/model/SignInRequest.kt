/*
 * Bundles client id, client token and access token into one serializable sign-in body.
 */
package com.taptap.sdk.battle.model

import kotlinx.serialization.Serializable

@Serializable
internal data class SignInRequest(
    val clientId: String = "",
    val clientToken: String = "",
    val accessToken: AccessToken = AccessToken()
)
