/*
 * Checks the relation-lite API against the in-test RelationServer. Each test seeds follows on the
 * server, calls TapTapRelationLite with a Recorder, and polls with await until enough callback
 * lines arrive, because the server answers on other threads. The invite test instead opens deep
 * links in TapTapLinkActivity. Before every test, setUp resets the server and signs in "me" with
 * public_profile and user_friends.
 */
package com.taptap.sdk.relation.lite

import android.net.Uri
import com.taptap.sdk.core.TapTapLinkActivity
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.relation.lite.RelationTestSupport.ana
import com.taptap.sdk.relation.lite.RelationTestSupport.await
import com.taptap.sdk.relation.lite.RelationTestSupport.bo
import com.taptap.sdk.relation.lite.RelationTestSupport.cy
import com.taptap.sdk.relation.lite.RelationTestSupport.me
import com.taptap.sdk.relation.lite.internal.TapTapRelationLiteCallback
import com.taptap.sdk.relation.lite.internal.TapTapRelationLiteInviteCallback
import com.taptap.sdk.relation.lite.internal.TapTapRelationRequestCallback
import com.taptap.sdk.relation.lite.internal.model.RelationLiteUserItem
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import server.relation.RelationServer

@RunWith(RobolectricTestRunner::class)
class RelationLiteTest {
    /** Everything a request callback hears, one line each. */
    private class Recorder : TapTapRelationRequestCallback() {
        /**
         * Lines are kept in arrival order, so a test that starts two requests at once cannot rely
         * on their order.
         */
        val heard = mutableListOf<String>()
        /**
         * A user shows its alias when it is set and its name otherwise; a sync stores the game
         * nickname as the alias, so the synced users read "Anna,Bobby" and not "Ana,Bo".
         */
        private fun names(list: List<RelationLiteUserItem>) = list.joinToString(",") { it.user.alias.ifEmpty { it.user.name } }
        override fun onFriendsListResult(list: List<RelationLiteUserItem>, nextPageToken: String) { heard += "friends ${names(list)} next=$nextPageToken" }
        override fun onFollowingListResult(list: List<RelationLiteUserItem>, nextPageToken: String) { heard += "following ${names(list)} next=$nextPageToken" }
        override fun onFansListResult(list: List<RelationLiteUserItem>, nextPageToken: String) { heard += "fans ${names(list)} next=$nextPageToken" }
        override fun onRequestError(code: Int, message: String) { heard += "error $code $message" }
        override fun onSyncRelationshipSuccess(openId: String, unionId: String) { heard += "synced $openId/$unionId" }
        override fun onSyncRelationshipFail(errorMessage: String?, openId: String, unionId: String) { heard += "sync failed $errorMessage $openId/$unionId" }
    }

    @Before
    fun setUp() = RelationTestSupport.setUp()

    @Test
    fun listsPageFriendsFollowingAndFans() {
        // Me follows Ana and Bo, and all three follow me. So friends and following are Ana,Bo and
        // fans are Ana,Bo,Cy. With pages of two, fans split into "Ana,Bo next=2" and then "Cy
        // next=", whose empty token marks the last page.
        RelationServer.follow(me.openId, ana.openId)
        RelationServer.follow(me.openId, bo.openId)
        listOf(ana, bo, cy).forEach { RelationServer.follow(it.openId, me.openId) }
        RelationServer.pageSize = 2
        val recorder = Recorder()
        TapTapRelationLite.getFriendsList("", recorder)
        TapTapRelationLite.getFollowingList("", recorder)
        // The friends and following requests run at once, so this waits for both answers.
        await("lists") { recorder.heard.size == 2 }
        TapTapRelationLite.getFansList("", recorder)
        await("fans") { recorder.heard.size == 3 }
        TapTapRelationLite.getFansList("2", recorder)
        await("fans page 2") { recorder.heard.size == 4 }
        // The list is sorted because the two concurrent answers may arrive in either order.
        assertEquals(
            listOf("fans Ana,Bo next=2", "fans Cy next=", "following Ana,Bo next=", "friends Ana,Bo next="),
            recorder.heard.sorted(),
        )
    }

    @Test
    fun syncRelationshipFollowsTheFriendUnderTheGameNickname() {
        val recorder = Recorder()
        // A sync by open id leaves the union id empty in the success line ("open-ana/"), and a
        // sync by union id leaves the open id empty ("/union-open-bo").
        TapTapRelationLite.syncRelationshipWithOpenId(1, "me", "Anna", ana.openId, recorder)
        await("sync") { recorder.heard.isNotEmpty() }
        TapTapRelationLite.syncRelationshipWithUnionId(1, "me", "Bobby", bo.unionId, recorder)
        await("sync by union id") { recorder.heard.size == 2 }
        TapTapRelationLite.getFollowingList("", recorder)
        await("following") { recorder.heard.size == 3 }
        assertEquals(listOf("synced open-ana/", "synced /union-open-bo", "following Anna,Bobby next="), recorder.heard)
    }

    @Test
    fun errorsGoToTheRequestAndResultCallbacks() {
        val results = mutableListOf<Int>()
        val listener = object : TapTapRelationLiteCallback {
            override fun onRelationLiteResult(code: Int) { results += code }
        }
        TapTapRelationLite.registerRelationLiteCallback(listener)
        try {
            val recorder = Recorder()
            // "nobody" is not a server user, so the sync fails with "user not found". Only the
            // request callback hears this; results gets no code for it.
            TapTapRelationLite.syncRelationshipWithOpenId(1, "me", "X", "nobody", recorder)
            await("sync failure") { recorder.heard.isNotEmpty() }
            TapTapLogin.logout()
            // Signing in again with only public_profile makes the friends list fail with 700002.
            RelationTestSupport.setUp("public_profile")
            // No await follows these calls, so the test needs the scope and login checks to answer
            // before each call returns.
            TapTapRelationLite.getFriendsList("", recorder)
            TapTapLogin.logout()
            TapTapRelationLite.getFansList("", recorder)
            // inviteGame takes no request callback, so its 700001 reaches only the listener and
            // becomes the third entry of results.
            TapTapRelationLite.inviteGame()
            assertEquals(
                listOf("sync failed user not found nobody/", "error 700002 no user_friends scope", "error 700001 not login"),
                recorder.heard,
            )
            assertEquals(listOf(700002, 700001, 700001), results)
        } finally {
            // Unregistering in finally keeps the listener from hearing later tests, even when an
            // assertion fails.
            TapTapRelationLite.unregisterRelationLiteCallback(listener)
        }
    }

    @Test
    fun inviteLinkReachesTheRegisteredInviteCallback() {
        val heard = mutableListOf<String>()
        val listener = object : TapTapRelationLiteInviteCallback {
            override fun onGameInviteReceived(openId: String, unionId: String) { heard += "game $openId $unionId" }
            override fun onTeamInviteReceived(openId: String, unionId: String, teamId: String) { heard += "team $openId $teamId" }
        }
        fun open(link: String) = Robolectric.buildActivity(TapTapLinkActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        // This link is opened before any invite callback is registered, yet the assert expects it.
        // The invite is held until a callback registers, and the "+" in open_id stays as it is.
        open("tdsyour_taptap_client_id://invite_team?open_id=a+b&team_id=room-7")
        TapTapRelationLite.registerRelationLiteInviteCallback(listener)
        try {
            // The scheme tdsother does not match the client id given at init, so this link is
            // ignored. The upper-case scheme below still matches, and its missing open_id comes
            // through empty, which gives the double space in "game  u1".
            open("tdsother://invite_game?open_id=x")
            open("tdsYOUR_TAPTAP_CLIENT_ID://invite_game?union_id=u1")
            assertEquals(listOf("team a+b room-7", "game  u1"), heard)
        } finally {
            TapTapRelationLite.unregisterRelationLiteInviteCallback(listener)
        }
    }
}
