// Stand-in for the SDK service manager's injection helper (the real SDK is not served).
package com.taptap.sdk.servicemanager.utils

import com.taptap.sdk.servicemanager.ServiceManager

object ServiceManagerComponent {
    /** The registered service of type T, looked up on first use; throws if none is registered. */
    inline fun <reified T> inject(): Lazy<T> = lazy { ServiceManager.getService(T::class.java) as T }
}
