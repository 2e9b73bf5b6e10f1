/*
 * Drives the relation screens under Robolectric: the invite list in portrait and landscape, and
 * the user card's follow and unfollow. Each test seeds RelationServer, opens a screen through an
 * SDK call or an intent, shows it through RelationTestSupport, and awaits UI state, since data
 * arrives from other threads. tearDown destroys the shown activities so their screens stop
 * listening to the shared store before the next test.
 */
package com.taptap.sdk.relation.lite

import android.app.DialogFragment
import android.content.Intent
import android.graphics.Insets
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.ListView
import android.widget.TextView
import com.taptap.sdk.relation.lite.RelationTestSupport.ana
import com.taptap.sdk.relation.lite.RelationTestSupport.await
import com.taptap.sdk.relation.lite.RelationTestSupport.bo
import com.taptap.sdk.relation.lite.RelationTestSupport.cy
import com.taptap.sdk.relation.lite.RelationTestSupport.me
import com.taptap.sdk.relation.lite.internal.RelationDialogActivity
import com.taptap.sdk.relation.lite.internal.ui.portrait.PortraitMessengerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import server.relation.RelationServer

@RunWith(RobolectricTestRunner::class)
class RelationScreensTest {
    @Before
    fun setUp() = RelationTestSupport.setUp()

    @After
    fun tearDown() = RelationTestSupport.tearDown()

    /** With three friends on pages of two: waits for both pages, then invites the last friend. */
    private fun inviteLastFriend(list: ListView) {
        // With three friends on pages of two, an adapter count of 3 means the second page was
        // merged. A child count of 3 means the rows are laid out, so getChildAt(2) exists.
        await("second page") { list.adapter.count == 3 && list.childCount == 3 }
        val row = list.getChildAt(2)
        assertEquals("Cy", row.findViewById<TextView>(R.id.invite_friend_name).text.toString())
        row.findViewById<View>(R.id.invite_friend_button).performClick()
        // The toast carries the invite-success text.
        await("invite sent") { ShadowToast.getTextOfLatestToast() == "邀请成功" }
    }

    private fun makeFriends() {
        listOf(ana, bo, cy).forEach {
            RelationServer.follow(me.openId, it.openId)
            RelationServer.follow(it.openId, me.openId)
        }
        // Three mutual friends with a page size of 2 force the list to load a second page.
        RelationServer.pageSize = 2
    }

    @Test
    fun inviteGameOpensTheInviteListAndInvitesAFriend() {
        makeFriends()
        TapTapRelationLite.inviteGame()
        // In the default portrait configuration, inviteGame starts PortraitMessengerActivity.
        val activity = RelationTestSupport.startedActivity(PortraitMessengerActivity::class.java)
        inviteLastFriend(activity.findViewById(R.id.invite_list))
        val decor = activity.window.decorView                       // a phone's bars: 24 px status, 48 px navigation
        // Bars of 24 px on top and 48 px below. The assert expects the decor view to keep zero
        // padding and the content view to take 24 and 48.
        decor.dispatchApplyWindowInsets(WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build())
        val content = activity.findViewById<View>(android.R.id.content)
        assertEquals(listOf(0, 0, 24, 48), listOf(decor.paddingTop, decor.paddingBottom, content.paddingTop, content.paddingBottom))
        val message = RelationServer.messages.single()
        // Exactly one message was sent: it goes to Cy's sdkUserId, and its extras JSON carries the
        // game_invite type.
        assertEquals(cy.sdkUserId, message.to)
        assertTrue(message.extras, message.extras.contains("\"obj_type\":\"game_invite\""))
    }

    @Test
    fun inviteTeamInLandscapeInvitesAFriendToTheTeam() {
        // The "+land" qualifier makes inviteTeam open RelationDialogActivity instead of the
        // portrait screen.
        RuntimeEnvironment.setQualifiers("+land")
        makeFriends()
        TapTapRelationLite.inviteTeam("room-7")
        val first = RelationTestSupport.startedActivity(RelationDialogActivity::class.java)
        await("list") { first.findViewById<ListView>(R.id.invite_list).adapter.count == 3 }
        // After the first page loads, the screen is recreated as after a rotation. The restored
        // screen must still load the list and send an invite that carries room-7.
        val activity = RelationTestSupport.recreate(first)
        inviteLastFriend(activity.findViewById(R.id.invite_list))
        assertTrue(RelationServer.messages.single().extras.contains("\"team_id\":\"room-7\""))
        // The landscape container holds exactly one child, so restoring the screen does not stack
        // a second page.
        assertEquals(1, activity.findViewById<ViewGroup>(R.id.landscape_dialog_container).childCount)
    }

    @Test
    fun userCardFollowsAndUnfollowsThroughTheDialog() {
        // Ana follows me, so the card first offers "关注". Following back makes the pair mutual,
        // which hides that button and shows the action row.
        RelationServer.follow(ana.openId, me.openId)
        val intent = Intent(RuntimeEnvironment.getApplication(), RelationDialogActivity::class.java)
            .putExtra(RelationDialogActivity.KEY_TARGET_PAGE, RelationDialogActivity.TARGET_PAGE_USER_PROFILE)
            .putExtra(RelationDialogActivity.KEY_OPEN_ID, ana.openId)
        val activity = RelationTestSupport.show(RelationDialogActivity::class.java, intent)
        val follow = activity.findViewById<TextView>(R.id.profile_follow_button)
        val actions = activity.findViewById<View>(R.id.profile_user_action_container)
        await("card") { follow.text == "关注" }
        assertEquals("Ana", activity.findViewById<TextView>(R.id.profile_user_name).text)
        follow.performClick()
        await("mutual") { follow.visibility == View.GONE && actions.visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.profile_unfollow_container).performClick()
        // The unfollow confirmation is a DialogFragment added under the tag "".
        await("dialog") { activity.fragmentManager.findFragmentByTag("") != null }
        val dialog = activity.fragmentManager.findFragmentByTag("") as DialogFragment
        dialog.dialog.findViewById<View>(R.id.btn_confirm).performClick()
        await("unfollowed") { follow.visibility == View.VISIBLE && follow.text == "关注" }
        // Neither following nor unfollowing sends a message.
        assertTrue(RelationServer.messages.isEmpty())
    }
}
