// Stand-in for the SDK service manager (the real SDK is not served): a registry of services by interface.
package com.taptap.sdk.servicemanager

import java.util.concurrent.ConcurrentHashMap

object ServiceManager {
    interface Service

    private val services = ConcurrentHashMap<Class<*>, Service>()

    @JvmStatic
    fun registerService(cls: Class<*>, service: Service) {
        services[cls] = service
    }

    @JvmStatic
    fun getService(cls: Class<*>): Service? = services[cls]
}
