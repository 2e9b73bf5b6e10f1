// Stand-in for the SDK leaderboard module's score row (the real SDK is not served).
package com.taptap.sdk.leaderboard.data.response.common

data class Score(val rank: Long?, val score: Long?, val user: User?) {
    data class User(val name: String?, val openid: String?)
}
