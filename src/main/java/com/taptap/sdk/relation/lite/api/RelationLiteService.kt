package com.taptap.sdk.relation.lite.api

import com.taptap.sdk.servicemanager.ServiceManager

/**
 * What other SDK modules (the profile card) ask of relation lite through the service manager.
 */
interface RelationLiteService : ServiceManager.Service {
    fun inviteGame(userId: String)
}
