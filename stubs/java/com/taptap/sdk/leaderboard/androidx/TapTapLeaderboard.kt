// Stand-in for the SDK leaderboard module and its service (not served): each board keeps every
// player's best submitted score in the app's preferences. Loads rank the board (higher score first),
// 20 rows a page with the next row's offset as the next page's token, and answer the signed-in
// player's own row. Every request fails with 500102 when nobody is signed in.
package com.taptap.sdk.leaderboard.androidx

import android.content.Context
import android.content.SharedPreferences
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.leaderboard.callback.TapTapLeaderboardResponseCallback
import com.taptap.sdk.leaderboard.data.request.LeaderboardCollection
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest
import com.taptap.sdk.leaderboard.data.response.LeaderboardScoresResponse
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse
import com.taptap.sdk.leaderboard.data.response.UserScoreResponse
import com.taptap.sdk.leaderboard.data.response.common.Score
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import org.json.JSONObject

object TapTapLeaderboard {
    private const val PAGE = 20

    private fun prefs(): SharedPreferences =
        TapTapSdk.getContext().getSharedPreferences("tap_leaderboard", Context.MODE_PRIVATE)

    private fun board(id: String) = JSONObject(prefs().getString(id, "{}")!!)

    private fun player(callback: TapTapLeaderboardResponseCallback<*>): TapTapAccount? =
        (if (TapTapSdk.getContext() == null) null else TapTapLogin.getCurrentTapAccount())
            .also { if (it == null) callback.onFailure(500102, "not logged in") }

    private fun ranked(id: String): List<Score> {
        val board = board(id)
        return board.keys().asSequence().map { it to board.getJSONObject(it) }
            .sortedWith(compareByDescending<Pair<String, JSONObject>> { it.second.getLong("score") }.thenBy { it.first })
            .mapIndexed { i, (openid, row) -> Score(i + 1L, row.getLong("score"), Score.User(row.optString("name"), openid)) }
            .toList()
    }

    @JvmStatic
    fun submitScores(scores: List<SubmitScoresRequest.ScoreItem>, callback: TapTapLeaderboardResponseCallback<SubmitScoresResponse>) {
        val me = player(callback) ?: return
        for (item in scores) {
            val board = board(item.leaderboardId)
            if (item.score > (board.optJSONObject(me.openId)?.getLong("score") ?: -1)) {
                board.put(me.openId, JSONObject().put("score", item.score).put("name", me.name))
                prefs().edit().putString(item.leaderboardId, board.toString()).commit()
            }
        }
        callback.onSuccess(SubmitScoresResponse(scores.map { SubmitScoresResponse.Item(it.leaderboardId) }))
    }

    /**
     * In this stub, collection and periodToken are ignored, so every call ranks the same single
     * board. The TapTap leaderboard service uses them to choose between the public and friends
     * boards and to choose the period to load.
     */
    @JvmStatic
    fun loadLeaderboardScores(id: String, collection: LeaderboardCollection, nextPage: String?, periodToken: String?,
                              callback: TapTapLeaderboardResponseCallback<LeaderboardScoresResponse>) {
        player(callback) ?: return
        val all = ranked(id)
        val from = minOf(all.size, nextPage?.toIntOrNull() ?: 0)
        val to = minOf(all.size, from + PAGE)
        callback.onSuccess(LeaderboardScoresResponse(all.subList(from, to), if (to < all.size) to.toString() else null))
    }

    /**
     * collection and periodToken are ignored here as well. The service uses them to pick which
     * board and period the player's row comes from.
     */
    @JvmStatic
    fun loadCurrentPlayerLeaderboardScore(id: String, collection: LeaderboardCollection, periodToken: String?,
                                          callback: TapTapLeaderboardResponseCallback<UserScoreResponse>) {
        val me = player(callback) ?: return
        callback.onSuccess(UserScoreResponse(ranked(id).find { it.user?.openid == me.openId }))
    }
}
