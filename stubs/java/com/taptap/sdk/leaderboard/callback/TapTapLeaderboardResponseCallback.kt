// Stand-in for the SDK leaderboard module's response callback (the real SDK is not served).
package com.taptap.sdk.leaderboard.callback

interface TapTapLeaderboardResponseCallback<T> {
    fun onSuccess(data: T)

    fun onFailure(code: Int, message: String)
}
