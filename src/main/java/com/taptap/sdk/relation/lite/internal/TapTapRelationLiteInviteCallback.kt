/*
 * Receives parsed invites: a game invite with the link's ids, or a team invite with a team id as
 * well.
 */
package com.taptap.sdk.relation.lite.internal

interface TapTapRelationLiteInviteCallback {
    fun onGameInviteReceived(openId: String, unionId: String)

    fun onTeamInviteReceived(openId: String, unionId: String, teamId: String)
}
