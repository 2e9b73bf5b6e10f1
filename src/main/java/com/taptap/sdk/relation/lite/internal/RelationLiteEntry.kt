package com.taptap.sdk.relation.lite.internal

import android.net.Uri
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.relation.lite.api.RelationLiteService
import com.taptap.sdk.servicemanager.ServiceManager

/**
 * Joins relation lite to the rest of the SDK: SDK init calls onInit, the link receiver openUrl.
 */
object RelationLiteEntry {
    @JvmStatic
    fun onInit(clientId: String, region: RegionType) {
        TapRelationLiteInternal.clientId = clientId
        TapRelationLiteInternal.region = region
        ServiceManager.registerService(RelationLiteService::class.java, RelationLiteServiceImpl())
        TapRelationLiteInternal.onInit()
        RelationLiteTracker.trackInit()
    }

    /** Hands an invite link (tds<clientId>://invite_game|invite_team?...) to relation lite. */
    @JvmStatic
    fun openUrl(uri: Uri?): Boolean = TapRelationLiteInternal.openUrl(uri)
}
