/*
 * Drives UserProfileActivity against RelationServer, with RelationTestSupport handling setup,
 * teardown, activity lookup and waiting. On another user's card, the test follows, unfollows
 * through the confirmation dialog, follows again and sends an invite. It checks each of these
 * states by the follow button's label. On the player's own card, the only button finishes the
 * activity.
 */
package com.taptap.sdk.profile.support

import android.app.DialogFragment
import android.view.View
import android.widget.TextView
import com.taptap.sdk.profile.support.internal.ui.UserProfileActivity
import com.taptap.sdk.relation.lite.RelationTestSupport
import com.taptap.sdk.relation.lite.RelationTestSupport.ana
import com.taptap.sdk.relation.lite.RelationTestSupport.await
import com.taptap.sdk.relation.lite.RelationTestSupport.me
import com.taptap.sdk.relation.lite.TapTapRelationLite
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import server.relation.RelationServer

@RunWith(RobolectricTestRunner::class)
class ProfileCardTest {
    @Before
    fun setUp() = RelationTestSupport.setUp()

    @After
    fun tearDown() = RelationTestSupport.tearDown()

    /**
     * Null when the view is absent from the card, so awaits simply keep polling.
     */
    private fun text(card: UserProfileActivity, id: Int) = card.findViewById<TextView>(id)?.text?.toString()

    @Test
    fun profileCardFollowsUnfollowsAndInvites() {
        // Ana already follows me, so following her back makes the relation mutual.
        RelationServer.follow(ana.openId, me.openId)
        ana.spentTips = "12 小时"
        // Shown as completed over total: 3 to 20 reads "3/20".
        ana.achievements = 3 to 20
        TapTapRelationLite.showTapUserProfile(ana.openId)
        val card = RelationTestSupport.startedActivity(UserProfileActivity::class.java)
        await("card") { text(card, R.id.item_user_profile_follow_btn) == "关注" }
        assertEquals("Ana", text(card, R.id.item_user_profile_header_username))
        assertEquals("12 小时", text(card, R.id.item_user_profile_game_duration_value))
        assertEquals("3/20", text(card, R.id.item_user_profile_achievement_value_text))

        card.findViewById<View>(R.id.item_user_profile_follow_btn).performClick()
        await("mutual") { text(card, R.id.item_user_profile_follow_btn) == "互相关注" }
        // Clicking in the mutual state asks for confirmation in a CommonDialogFragment instead of
        // unfollowing at once.
        card.findViewById<View>(R.id.item_user_profile_follow_btn).performClick()
        await("dialog") { card.fragmentManager.findFragmentByTag("CommonDialogFragment") != null }
        val dialog = card.fragmentManager.findFragmentByTag("CommonDialogFragment") as DialogFragment
        dialog.dialog.findViewById<View>(R.id.btn_confirm).performClick()
        await("unfollowed") { text(card, R.id.item_user_profile_follow_btn) == "关注" }

        card.findViewById<View>(R.id.item_user_profile_follow_btn).performClick()
        // After following again the invite row appears, while the chat entry stays hidden.
        await("relation row") { card.findViewById<View>(R.id.profile_invite_container) != null }
        assertEquals(View.GONE, card.findViewById<View>(R.id.profile_chat_container).visibility)
        card.findViewById<View>(R.id.profile_invite_container).performClick()
        // The invite click finishes the card at once; the toast and the server message arrive
        // later.
        assertTrue(card.isFinishing)
        await("invite sent") { ShadowToast.getTextOfLatestToast() == "邀请成功" }
        assertEquals(ana.sdkUserId, RelationServer.messages.single().to)
    }

    @Test
    fun ownProfileCardOnlyCloses() {
        // With no open id, the player's own card opens.
        TapTapRelationLite.showTapUserProfile()
        val card = RelationTestSupport.startedActivity(UserProfileActivity::class.java)
        await("card") { text(card, R.id.item_user_profile_follow_btn) == "关闭" }
        assertEquals("me", text(card, R.id.item_user_profile_header_username))
        card.findViewById<View>(R.id.item_user_profile_follow_btn).performClick()
        assertTrue(card.isFinishing)
    }
}
