/*
 * Lists friends page by page from RelationLiteDataStore, with an invite button on each row.
 * onViewCreated subscribes to the store's first-page and appended-page flows before it requests
 * the first page. Each emission stores the next cursor, clears loading and copies the store's
 * whole list into the adapter. Reaching the end of the list requests the next page while a cursor
 * remains. An invite with no team id goes to RelationLiteServiceImpl.inviteGame; with a team id, a
 * game_invite sharing message carries it, and a toast reports the result.
 */
package com.taptap.sdk.relation.lite.internal.ui.landscape.invitelist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.relation.lite.R
import com.taptap.sdk.relation.lite.internal.RelationDialogActivity
import com.taptap.sdk.relation.lite.internal.RelationLiteRepository
import com.taptap.sdk.relation.lite.internal.RelationLiteServiceImpl
import com.taptap.sdk.relation.lite.internal.TapRelationLiteInternal
import com.taptap.sdk.relation.lite.internal.base.BaseMessengerFragment
import com.taptap.sdk.relation.lite.internal.datastore.RelationLiteDataStore
import com.taptap.sdk.relation.lite.internal.extensions.getErrorMessage
import com.taptap.sdk.relation.lite.internal.model.Extra
import com.taptap.sdk.relation.lite.internal.model.FriendsListItem
import com.taptap.sdk.relation.lite.internal.model.MessageParams
import com.taptap.sdk.relation.lite.internal.model.MessageShareRequest
import com.taptap.sdk.relation.lite.internal.model.MessageSharingReq
import com.taptap.sdk.relation.lite.internal.model.SendSharingMessageResult
import java.util.UUID
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * The friends to invite, a page at a time: a friend is invited to the game or, with a team id, to
 * the team.
 */
internal class LandscapeInviteListFragment : BaseMessengerFragment() {
    override val layoutRes: Int
        get() = R.layout.relation_lite_fragment_invite_list
    override val trackPage = "invite_list"

    private var teamId = ""
    /**
     * Cursor for the next page, taken from the latest emission; while it is empty, scrolling
     * requests no more pages.
     */
    private var nextPage = ""
    /**
     * Starts true, so no scroll can request a page before the first one arrives; each emission
     * resets it.
     */
    private var loading = true
    private val adapter = FriendsAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        teamId = arguments?.getString(RelationDialogActivity.KEY_TEAM_ID, "") ?: ""
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.invite_list_close).setOnClickListener { activity?.finish() }
        val list = view.findViewById<ListView>(R.id.invite_list)
        list.adapter = adapter
        list.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

            override fun onScroll(view: AbsListView, first: Int, visible: Int, total: Int) {
                // Example: first 10, visible 8 and total 18 give 18 >= 18, so the last row is on
                // screen and the next page is fetched once. loading then blocks repeats until an
                // emission clears it, and total > 0 keeps an empty list from triggering a fetch.
                if (!loading && nextPage.isNotEmpty() && total > 0 && first + visible >= total) {
                    loading = true
                    RelationLiteDataStore.fetchFriendsList(nextPage)
                }
            }
        })
        // Subscribed before the fetch below: the flows keep no replay.
        for (pages in listOf(RelationLiteDataStore.initFriendsList, RelationLiteDataStore.appendFriendsList)) {
            // UNDISPATCHED is what makes that ordering hold: each collect starts on this thread
            // before launch returns.
            lifecycleScope.launch(start = CoroutineStart.UNDISPATCHED) {
                pages.collect {
                    nextPage = it.nextPage
                    loading = false
                    // The adapter gets a copy of the store's whole list, so later changes in the
                    // store reach it only with the next emission.
                    adapter.items = RelationLiteDataStore.friendsList.toList()
                    adapter.notifyDataSetChanged()
                }
            }
        }
        RelationLiteDataStore.fetchFriendsList("", forceUpdate = true)
    }

    private fun invite(userId: String) {
        if (teamId.isEmpty()) {
            RelationLiteServiceImpl().inviteGame(userId)
            return
        }
        // With a team id, the message params carry the app id and the team id. They are encoded to
        // JSON and sent as the text of a user-targeted message, with a fresh UUID for each send.
        val params = MessageParams("game_invite", TapRelationLiteInternal.tapAppId, Extra(teamId))
        val text = TapJson.json.encodeToString(MessageSharingReq.serializer(), MessageSharingReq(params))
        RelationLiteRepository.sendSharingMessage(
            MessageShareRequest(userId, "user", "", text, UUID.randomUUID().toString()),
            object : TapTapCallback<SendSharingMessageResult> {
                override fun onSuccess(result: SendSharingMessageResult) = showToast("邀请成功")

                override fun onFail(exception: TapTapException) = showToast(exception.getErrorMessage("邀请失败"))
            },
        )
    }

    private inner class FriendsAdapter : BaseAdapter() {
        var items: List<FriendsListItem> = emptyList()

        override fun getCount() = items.size

        override fun getItem(position: Int) = items[position]

        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Rows are recycled through convertView, and the click listener is set again on each
            // bind, so a reused row invites the user now at its position.
            val view = convertView
                ?: LayoutInflater.from(parent.context).inflate(R.layout.relation_lite_item_invite_friend, parent, false)
            val user = items[position].user
            view.findViewById<TextView>(R.id.invite_friend_name).text = user.alias.ifEmpty { user.name }
            view.findViewById<View>(R.id.invite_friend_button).setDebounceClickListener { invite(user.sdkUserId) }
            return view
        }
    }

    companion object {
        /**
         * The team id goes into the arguments, so it survives re-creation of the fragment and is
         * read back in onCreate.
         */
        fun newInstance(teamId: String = "") = LandscapeInviteListFragment().apply {
            arguments = Bundle().apply { putString(RelationDialogActivity.KEY_TEAM_ID, teamId) }
        }
    }
}
