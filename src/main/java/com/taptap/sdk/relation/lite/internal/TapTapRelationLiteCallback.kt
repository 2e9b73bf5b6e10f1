package com.taptap.sdk.relation.lite.internal

/**
 * Result codes of relation lite calls: 700001 not logged in, 700002 no user_friends scope.
 */
interface TapTapRelationLiteCallback {
    fun onRelationLiteResult(code: Int)
}
