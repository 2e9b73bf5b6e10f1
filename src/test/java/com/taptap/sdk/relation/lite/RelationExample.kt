/*
 * Reads a script of one command per line, skipping blanks and # lines, and runs each against
 * RelationServer and the relation-lite API after signing in with the friend scopes. Server
 * commands add users, follows and page sizes. Listing commands page through friends, following or
 * fans until the next token is empty. Other commands fire a link or open the invite list, a user
 * card or a profile card. Every result is printed, and the UI commands also save a PNG screenshot
 * under target/.
 */
package com.taptap.sdk.relation.lite

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.widget.ListView
import android.widget.TextView
import com.taptap.sdk.core.TapTapLinkActivity
import com.taptap.sdk.profile.support.internal.ui.UserProfileActivity
import com.taptap.sdk.relation.lite.RelationTestSupport.await
import com.taptap.sdk.relation.lite.internal.RelationDialogActivity
import com.taptap.sdk.relation.lite.internal.TapTapRelationLiteInviteCallback
import com.taptap.sdk.relation.lite.internal.TapTapRelationRequestCallback
import com.taptap.sdk.relation.lite.internal.model.RelationLiteUserItem
import com.taptap.sdk.relation.lite.internal.ui.portrait.PortraitMessengerActivity
import java.io.File
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import server.relation.RelationServer
import com.taptap.sdk.profile.support.R as ProfileR

/**
 * The relation calls the game does not make, driven by the lines of an input file (see
 * examples/relation.txt): it prints what comes back and saves screenshots under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RelationExample {
    /**
     * Users made by user commands, keyed by open id; "me" is resolved separately by user().
     */
    private val users = mutableMapOf<String, RelationServer.User>()
    /**
     * Entries seen by the most recent friends listing; inviteList waits for this many rows, so a
     * friends command must come before invitelist.
     */
    private var friendsCount = 0

    /**
     * An open id that no user command created throws NoSuchElementException from getValue.
     */
    private fun user(openId: String) = if (openId == "me") RelationTestSupport.me else users.getValue(openId)

    @After
    fun tearDown() = RelationTestSupport.tearDown()

    @Test
    fun run() {
        RelationTestSupport.signIn("public_profile", "user_friends")
        // Path from -Dinput, else the example file relative to the working directory.
        val input = File(System.getProperty("input") ?: "examples/relation.txt")
        for (line in input.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            // Split on single spaces, so words are positional: "follow ana me" makes ana follow
            // me, and "sync 1 ana Ana" passes action 1, ana's open id and nickname Ana.
            val words = line.split(" ")
            // user takes an open id, a second word for addUser and optional play-time text with
            // underscores standing for spaces; unknown commands are reported and skipped.
            when (words[0]) {
                "user" -> users[words[1]] = RelationServer.addUser(words[1], words[2]).apply { spentTips = words.getOrElse(3) { "" }.replace('_', ' ') }
                "follow" -> RelationServer.follow(user(words[1]).openId, user(words[2]).openId)
                "pagesize" -> RelationServer.pageSize = words[1].toInt()
                "friends", "following", "fans" -> list(words[0])
                "sync" -> sync(words[1].toInt(), user(words[2]).openId, words[3])
                "link" -> link(words[1])
                "invitelist" -> inviteList()
                "card" -> userCard(user(words[1]).openId)
                "profile" -> profileCard(user(words[1]).openId)
                else -> println("  unknown command")
            }
        }
    }

    /**
     * Collects one reply: text stays null until a callback fires, which is what ask() waits for.
     */
    private class Answer : TapTapRelationRequestCallback() {
        var text: String? = null
        /**
         * Next-page token of the last page; list() stops when it is empty.
         */
        var next = ""

        private fun page(list: List<RelationLiteUserItem>, nextPageToken: String) {
            next = nextPageToken
            // Alias, or the name when the alias is empty, then the open id, e.g. Ana(ana),
            // Bob(bob) next="".
            text = list.joinToString { "${it.user.alias.ifEmpty { it.user.name }}(${it.user.openId})" } + " next=\"$nextPageToken\""
        }

        override fun onFriendsListResult(list: List<RelationLiteUserItem>, nextPageToken: String) = page(list, nextPageToken)
        override fun onFollowingListResult(list: List<RelationLiteUserItem>, nextPageToken: String) = page(list, nextPageToken)
        override fun onFansListResult(list: List<RelationLiteUserItem>, nextPageToken: String) = page(list, nextPageToken)
        override fun onRequestError(code: Int, message: String) { text = "error $code $message" }
        override fun onSyncRelationshipSuccess(openId: String, unionId: String) { text = "synced $openId" }
        override fun onSyncRelationshipFail(errorMessage: String?, openId: String, unionId: String) { text = "sync failed: $errorMessage" }
    }

    /**
     * Hands a fresh Answer to the call, waits until a reply sets its text, prints it and returns
     * it for list() to read.
     */
    private fun ask(what: String, call: (Answer) -> Unit): Answer = Answer().also {
        call(it)
        await(what) { it.text != null }
        println("  ${it.text}")
    }

    private fun list(kind: String) {
        var token = ""
        // Only a friends listing resets and counts; entries are counted by the '(' page() writes
        // once per entry, so pagesize 2 over three friends gives pages of 2 and 1 and a count of
        // 3.
        if (kind == "friends") friendsCount = 0
        do {
            token = ask(kind) {
                when (kind) {
                    "friends" -> TapTapRelationLite.getFriendsList(token, it)
                    "following" -> TapTapRelationLite.getFollowingList(token, it)
                    else -> TapTapRelationLite.getFansList(token, it)
                }
            }.also { if (kind == "friends") friendsCount += it.text!!.count { c -> c == '(' } }.next
        } while (token.isNotEmpty())
    }

    private fun sync(action: Int, openId: String, nickname: String) =
        ask("sync") { TapTapRelationLite.syncRelationshipWithOpenId(action, "me", nickname, openId, it) }

    private fun link(uri: String) {
        val listener = object : TapTapRelationLiteInviteCallback {
            override fun onGameInviteReceived(openId: String, unionId: String) = println("  game invite from $openId")
            override fun onTeamInviteReceived(openId: String, unionId: String, teamId: String) =
                println("  team invite from $openId to team $teamId")
        }
        // Registered only around the launch, so only invites parsed from this link are printed.
        TapTapRelationLite.registerRelationLiteInviteCallback(listener)
        // setup() takes the link activity through its lifecycle with the VIEW intent for the uri.
        Robolectric.buildActivity(TapTapLinkActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup()
        TapTapRelationLite.unregisterRelationLiteInviteCallback(listener)
    }

    private fun inviteList() {
        TapTapRelationLite.inviteGame()
        val activity = RelationTestSupport.startedActivity(PortraitMessengerActivity::class.java)
        val list = activity.findViewById<ListView>(R.id.invite_list)
        // Waits for as many entries as the last friends listing found, all laid out as child
        // views, since rows are then read by index.
        await("invite list") { list.count == friendsCount && list.childCount == list.count }
        println("  friends to invite: " + (0 until list.childCount).joinToString {
            list.getChildAt(it).findViewById<TextView>(R.id.invite_friend_name).text
        })
        screenshot(activity, "relation-invite-list")
        // Invites the first friend shown; any toast counts as the outcome and is printed with the
        // messages the server recorded.
        list.getChildAt(0).findViewById<TextView>(R.id.invite_friend_button).performClick()
        await("invite") { ShadowToast.getTextOfLatestToast() != null }
        println("  toast: ${ShadowToast.getTextOfLatestToast()}; server messages: ${RelationServer.messages}")
    }

    private fun userCard(openId: String) {
        val intent = Intent(RuntimeEnvironment.getApplication(), RelationDialogActivity::class.java)
            .putExtra(RelationDialogActivity.KEY_TARGET_PAGE, RelationDialogActivity.TARGET_PAGE_USER_PROFILE)
            .putExtra(RelationDialogActivity.KEY_OPEN_ID, openId)
        val activity = RelationTestSupport.show(RelationDialogActivity::class.java, intent)
        val name = activity.findViewById<TextView>(R.id.profile_user_name)
        await("user card") { name.text.isNotEmpty() }
        val button = activity.findViewById<TextView>(R.id.profile_follow_button)
        // A hidden follow button is taken as the mutual state, where the card offers invite and
        // unfollow instead.
        println("  user card: ${name.text}, button: ${if (button.isShown) button.text else "(mutual: invite and unfollow)"}")
        screenshot(activity, "relation-user-card")
    }

    private fun profileCard(openId: String) {
        TapTapRelationLite.showTapUserProfile(openId)
        val activity = RelationTestSupport.startedActivity(UserProfileActivity::class.java)
        fun text(id: Int) = activity.findViewById<TextView>(id)?.text
        // The card is ready once the follow button has a label.
        await("profile card") { !text(ProfileR.id.item_user_profile_follow_btn).isNullOrEmpty() }
        println(
            "  profile card: ${text(ProfileR.id.item_user_profile_header_username)}, " +
                "play time: ${text(ProfileR.id.item_user_profile_game_duration_value)}, " +
                "button: ${text(ProfileR.id.item_user_profile_follow_btn)}",
        )
        screenshot(activity, "relation-profile-card")
    }

    /** Draws the activity's window over a dark backdrop (the SDK windows are translucent). */
    private fun screenshot(activity: Activity, name: String) {
        // Runs pending main-looper work first, so the window is laid out before it is drawn.
        ShadowLooper.idleMainLooper()
        val view = activity.window.decorView
        // The bitmap takes the decor view's current size; the dark colour drawn first gives the
        // translucent window something to show against.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.DKGRAY)
            view.draw(this)
        }
        val file = File("target/$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screenshot ${file.path}")
    }
}
