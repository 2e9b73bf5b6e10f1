// Stand-in for the SDK base network module (the real SDK is not served): Retrofit services over OkHttp
// against the base URL setting, the system property or else the manifest meta-data
// "com.taptap.sdk.base.network.BASE_URL". The in-process relation server stand-in answers the calls.
package com.taptap.sdk.base.network

import android.content.pm.PackageManager
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.json.TapJson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import server.relation.RelationServer

object TapNetwork {
    private const val BASE_URL_KEY = "com.taptap.sdk.base.network.BASE_URL"

    val baseUrl: String
        get() = System.getProperty(BASE_URL_KEY) ?: TapTapKit.getContext().let {
            it.packageManager.getApplicationInfo(it.packageName, PackageManager.GET_META_DATA).metaData?.getString(BASE_URL_KEY)
        } ?: error("no base URL set ($BASE_URL_KEY)")

    private val client by lazy { OkHttpClient.Builder().addInterceptor(RelationServer).build() }

    fun <T> create(service: Class<T>): T = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(TapJson.json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(service)
}
