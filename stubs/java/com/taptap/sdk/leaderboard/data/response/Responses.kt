// Stand-in for the SDK leaderboard module's response types (the real SDK is not served).
package com.taptap.sdk.leaderboard.data.response

import com.taptap.sdk.leaderboard.data.response.common.Score

data class SubmitScoresResponse(val items: List<Item>) {
    data class Item(val leaderboardId: String)
}

data class LeaderboardScoresResponse(val scores: List<Score>, val nextPage: String?)

data class UserScoreResponse(val currentUserScore: Score?)
