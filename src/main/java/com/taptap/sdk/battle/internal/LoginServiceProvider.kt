/*
 * Supplies the registered LoginService from ServiceManager; the cast throws if another type is
 * registered.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager

object LoginServiceProvider : () -> ServiceManager.Service {
    override fun invoke(): ServiceManager.Service {
        return ServiceManager.getService(LoginService::class.java) as LoginService
    }

}
