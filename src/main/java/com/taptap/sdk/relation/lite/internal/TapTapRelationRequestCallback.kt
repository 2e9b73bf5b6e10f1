package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.relation.lite.internal.model.RelationLiteUserItem

/**
 * Every method has an empty body, so a caller overrides only the results it asks for.
 */
open class TapTapRelationRequestCallback {
    open fun onFriendsListResult(list: List<RelationLiteUserItem>, nextPageToken: String) {}

    open fun onFollowingListResult(list: List<RelationLiteUserItem>, nextPageToken: String) {}

    open fun onFansListResult(list: List<RelationLiteUserItem>, nextPageToken: String) {}

    open fun onRequestError(code: Int, message: String) {}

    open fun onSyncRelationshipSuccess(openId: String, unionId: String) {}

    open fun onSyncRelationshipFail(errorMessage: String?, openId: String, unionId: String) {}
}
