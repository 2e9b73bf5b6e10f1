// Stand-in for the SDK leaderboard module's request types (the real SDK is not served).
package com.taptap.sdk.leaderboard.data.request

enum class LeaderboardCollection { PUBLIC }

class SubmitScoresRequest {
    data class ScoreItem(val leaderboardId: String, val score: Long)
}
