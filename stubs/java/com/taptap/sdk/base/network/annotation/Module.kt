// Stand-in for the SDK base network module's service annotation (the real SDK is not served).
package com.taptap.sdk.base.network.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Module(val name: String, val version: String)
