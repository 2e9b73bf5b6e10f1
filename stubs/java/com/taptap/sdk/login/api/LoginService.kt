// Stand-in for the SDK login module's service interface (the real SDK is not served); TapTapLogin serves it.
package com.taptap.sdk.login.api

import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLoginCallback
import com.taptap.sdk.servicemanager.ServiceManager

interface LoginService : ServiceManager.Service {
    fun registerTapLoginCallback(callback: TapTapLoginCallback)

    fun getCurrentTapAccount(): TapTapAccount?
}
