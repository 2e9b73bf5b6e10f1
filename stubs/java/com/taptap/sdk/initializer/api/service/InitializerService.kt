// Stand-in for the SDK initializer module's service (the real SDK and its app config are not served):
// the app id is the client id given to init; no relation URLs are configured.
package com.taptap.sdk.initializer.api.service

import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.servicemanager.ServiceManager

interface InitializerService : ServiceManager.Service {
    fun getAppId(): Any?

    fun getRelationAddFriendUrl(): String?

    fun getRelationUrl(kind: String): String?
}

object LocalInitializerService : InitializerService {
    override fun getAppId(): Any? = TapTapKit.sdkOptions?.clientId

    override fun getRelationAddFriendUrl(): String? = null

    override fun getRelationUrl(kind: String): String? = null
}
