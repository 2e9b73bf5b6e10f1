/*
 * Keeps an in-memory friends list and publishes fetch results through shared flows.
 * fetchFriendsList asks the repository for one page; on success it launches on dataStoreScope,
 * then either replaces the list and emits initFriendsList for the first page, or appends and emits
 * appendFriendsList for later pages. Failures are dropped.
 */
package com.taptap.sdk.relation.lite.internal.datastore

import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.relation.lite.internal.RelationLiteRepository
import com.taptap.sdk.relation.lite.internal.model.FriendsFollowItem
import com.taptap.sdk.relation.lite.internal.model.FriendsList
import com.taptap.sdk.relation.lite.internal.model.FriendsListItem
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

@Suppress("TooManyFunctions")
internal object RelationLiteDataStore {

    private val _friendsList = mutableListOf<FriendsListItem>()

    /**
     * Created with no replay or buffer, so a value emitted while nothing is collecting is lost and
     * late collectors never see it.
     */
    val initFriendsList = MutableSharedFlow<FriendsList>()
    val appendFriendsList = MutableSharedFlow<FriendsList>()
    val followResult = MutableSharedFlow<FriendsFollowItem>()
    val unfollowResult = MutableSharedFlow<FriendsFollowItem>()
    val showUserProfileTips = MutableSharedFlow<Boolean>()

    fun fetchFriendsList(nextPage: String = "", forceUpdate: Boolean = false) {
        // Clearing happens before the request, so the list stays empty until a successful response
        // arrives.
        if (forceUpdate) {
            _friendsList.clear()
        }
        RelationLiteRepository.getFriendsListInternal(nextPage,
            object : TapTapCallback<FriendsList> {
                override fun onSuccess(result: FriendsList) {
                    dataStoreScope.launch {
                        // An empty page token means the first page: replace the list, otherwise append to it
                        if (nextPage.isEmpty()) {
                            friendsList = result.list
                            initFriendsList.emit(result)
                        } else {
                            appendFriendsList(result.list)
                            appendFriendsList.emit(result)
                        }
                    }
                }

                override fun onFail(exception: TapTapException) {
                    // no ops
                }
            })
    }

    /**
     * The getter hands back the backing mutable list itself, so callers see later replacements and
     * appends.
     */
    var friendsList: List<FriendsListItem>
        get() = _friendsList
        @Synchronized
        set(value) {
            // An empty page is ignored, so an empty first page keeps the previous contents rather
            // than clearing them.
            if (value.isEmpty()) {
                return
            }
            _friendsList.clear()
            _friendsList.addAll(value)
        }

    /**
     * Shares the object's lock with the setter, so an append and a replace never interleave.
     */
    @Synchronized
    fun appendFriendsList(list: List<FriendsListItem>) {
        if (list.isEmpty()) {
            return
        }
        _friendsList.addAll(list)
    }

    fun clear() {
        _friendsList.clear()
    }
}
