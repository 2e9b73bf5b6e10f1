// Stand-in for the remote relation HTTP API (the service is not served): an OkHttp interceptor that
// answers the requests to the base URL setting from one in-memory backend of users, follows and shared
// messages. The caller is the account signed in with the login stand-in. Errors are non-2xx replies
// with {"message": ...}.
package server.relation

import com.taptap.sdk.base.network.TapNetwork
import com.taptap.sdk.login.TapTapLogin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer

object RelationServer : Interceptor {
    /**
     * alias, spentTips and achievements are the only mutable parts; sync sets alias, and profile
     * reports achievements as (completed, total).
     */
    class User(val sdkUserId: String, val openId: String, val unionId: String, val name: String) {
        var alias = ""
        var spentTips = ""
        var achievements = 0 to 0
    }

    data class Message(val id: String, val from: String, val to: String, val objectType: String, val extras: String)

    /**
     * code becomes the HTTP status of the reply built in intercept.
     */
    private class Failure(val code: Int, message: String) : Exception(message)

    private val users = mutableListOf<User>()
    /**
     * Directed edges (follower sdkUserId, followee sdkUserId); two users are friends only when
     * both directions exist.
     */
    private val follows = mutableListOf<Pair<String, String>>()
    val messages = mutableListOf<Message>()

    /** Users per page of every list. */
    var pageSize = 20

    /**
     * pageSize is restored too, so a changed page size does not carry into the next setup.
     */
    @Synchronized
    fun reset() {
        users.clear()
        follows.clear()
        messages.clear()
        pageSize = 20
    }

    /** Adds a user (or returns the one with this openId). */
    @Synchronized
    fun addUser(openId: String, name: String): User = users.firstOrNull { it.openId == openId }
        ?: User("sdk-${users.size + 1}", openId, "union-$openId", name).also { users += it }

    /** [from] follows [to]; both are openIds of known users. */
    @Synchronized
    fun follow(from: String, to: String) = follow(user(openId = from), user(openId = to))

    /**
     * Following yourself fails with 400; a repeated follow adds no second edge, so it is
     * idempotent.
     */
    private fun follow(from: User, to: User) {
        if (from == to) throw Failure(400, "cannot follow yourself")
        if (from.sdkUserId to to.sdkUserId !in follows) follows += from.sdkUserId to to.sdkUserId
    }

    private fun follows(from: User, to: User) = from.sdkUserId to to.sdkUserId in follows

    /**
     * A user matches if any given key equals its own; keys left null match nobody, and with no
     * match the lookup fails with 404.
     */
    private fun user(sdkUserId: String? = null, openId: String? = null, unionId: String? = null) = users.firstOrNull {
        it.sdkUserId == sdkUserId || it.openId == openId || it.unionId == unionId
    } ?: throw Failure(404, "user not found")

    /**
     * With nobody signed in, every request gets 401; otherwise the account is registered by openId
     * on first use, and its name is not updated after that.
     */
    private fun me(): User {
        val account = TapTapLogin.getCurrentTapAccount() ?: throw Failure(401, "not login")
        return addUser(account.openId, account.name)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Requests outside the base URL go down the chain unchanged.
        if (!request.url.toString().startsWith(TapNetwork.baseUrl)) return chain.proceed(request)
        // Only Failure is turned into an error reply here.
        val (code, body) = try {
            200 to synchronized(this) { answer(request) }
        } catch (e: Failure) {
            e.code to buildJsonObject { put("message", e.message) }
        }
        return Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(code).message(if (code == 200) "OK" else "Error")
            .body(body.toString().toResponseBody("application/json".toMediaType())).build()
    }

    private fun answer(request: Request): JsonObject {
        val url = request.url
        // A GET has no body, so json stays null and field returns an empty string for every name.
        val body = request.body?.let { requestBody -> Buffer().also { requestBody.writeTo(it) }.readUtf8() }
        val json = body?.let { Json.parseToJsonElement(it).jsonObject }
        fun field(name: String) = json?.get(name)?.jsonPrimitive?.content ?: ""
        // The caller is resolved before routing, so an unknown path without a login gets 401
        // rather than 404.
        val me = me()
        // encodedPath leaves out the query, so query parameters never affect which route is taken.
        return when ("${request.method} ${url.encodedPath}") {
            "GET /friend-lite/v1/friends" -> userList(url, friends(me), me)
            "GET /friend-lite/v1/following" -> userList(url, users.filter { follows(me, it) }, me)
            "GET /friend-lite/v1/fans" -> userList(url, users.filter { follows(it, me) }, me)
            "GET /friend-lite/v1/invite-friends" -> inviteFriends(url, friends(me))
            "POST /friendship/v1/create" -> user(sdkUserId = field("sdk_user_id")).let { follow(me, it); followItem(me, it) }
            "POST /friendship/v1/delete" -> user(sdkUserId = field("sdk_user_id")).let {
                // Unfollowing someone who is not followed does nothing, and the reply still
                // reports following as false.
                follows.remove(me.sdkUserId to it.sdkUserId)
                followItem(me, it)
            }
            "GET /account/v1/profile" -> profile(me, url)
            "POST /message/v1/share" -> {
                val to = user(sdkUserId = field("to_sdk_user_id"))
                // Ids count up from the current size, so the first message after a reset is
                // "msg-1".
                val message = Message("msg-${messages.size + 1}", me.sdkUserId, to.sdkUserId, field("object_type"), field("extras"))
                messages += message
                buildJsonObject { put("list", buildJsonArray { add(buildJsonObject { put("message_id", message.id) }) }) }
            }
            "POST /friend-lite/v1/sync" -> sync(me, json!!)
            else -> throw Failure(404, "no such API: ${request.method} ${url.encodedPath}")
        }
    }

    /**
     * Mutual follows only: if A follows B but B does not follow A, neither appears in the other's
     * friends.
     */
    private fun friends(me: User) = users.filter { follows(me, it) && follows(it, me) }

    private fun followItem(me: User, other: User) = buildJsonObject {
        put("following", follows(me, other))
        put("sdk_user_id", other.sdkUserId)
    }

    /** One page of [list] from the offset in [token]; the next token is the next offset. */
    private fun <T> page(list: List<T>, token: String?): Pair<List<T>, Int?> {
        // The token is a plain offset; a missing or non-numeric token starts at 0.
        val from = token?.toIntOrNull() ?: 0
        val end = minOf(from + pageSize, list.size)
        // With 45 items and pageSize 20, token "20" gives items 20 to 39 and next 40, and token
        // "40" gives 40 to 44 and next null. Clamping from to end turns an offset past the end,
        // such as "100", into an empty page.
        return list.subList(minOf(from, end), end) to end.takeIf { it < list.size }
    }

    private fun userList(url: HttpUrl, list: List<User>, me: User) = page(list, url.queryParameter("next_continuation_token")).let { (items, next) ->
        buildJsonObject {
            put("list", buildJsonArray {
                items.forEach {
                    add(buildJsonObject {
                        put("follow_status", buildJsonObject {
                            put("following", follows(me, it))
                            put("followed_by", follows(it, me))
                        })
                        put("user", buildJsonObject {
                            put("open_id", it.openId)
                            put("name", it.name)
                            put("alias", it.alias)
                        })
                    })
                }
            })
            // The token is empty on the last page, and is_truncated is true exactly when another
            // page exists.
            put("next_continuation_token", next?.toString() ?: "")
            put("is_truncated", next != null)
        }
    }

    /**
     * Pages here are chosen by the offset query parameter instead of a continuation token.
     */
    private fun inviteFriends(url: HttpUrl, list: List<User>) = page(list, url.queryParameter("offset")).let { (items, next) ->
        buildJsonObject {
            put("list", buildJsonArray {
                items.forEach {
                    add(buildJsonObject {
                        put("user", buildJsonObject {
                            put("sdk_user_id", it.sdkUserId)
                            put("name", it.name)
                            put("alias", it.alias)
                        })
                    })
                }
            })
            // The next page is given as a relative path carrying the next offset, and is empty
            // after the last page.
            put("next_page", next?.let { "/friend-lite/v1/invite-friends?offset=$it" } ?: "")
        }
    }

    private fun profile(me: User, url: HttpUrl): JsonObject {
        val openId = url.queryParameter("open_id")
        val unionId = url.queryParameter("union_id")
        // With neither id given, the profile is the caller's own; otherwise the first user
        // matching either id is returned, or 404.
        val user = if (openId == null && unionId == null) me else user(openId = openId, unionId = unionId)
        return buildJsonObject {
            put("user", buildJsonObject {
                put("sdk_user_id", user.sdkUserId)
                put("name", user.name)
            })
            put("friendship", buildJsonObject {
                put("following", follows(me, user))
                put("followed_by", follows(user, me))
            })
            put("spent_tips", user.spentTips)
            put("achievement", buildJsonObject {
                put("completed_count", user.achievements.first)
                put("achievements_total", user.achievements.second)
            })
        }
    }

    /** The game reports a relation: action 1 follows the friend (known in game as friend_nickname), 2 unfollows. */
    private fun sync(me: User, json: JsonObject): JsonObject {
        fun text(name: String) = json[name]?.jsonPrimitive?.content.orEmpty()
        // Empty ids become null, so they match nobody instead of users with an empty id.
        val friend = user(openId = text("friend_open_id").ifEmpty { null }, unionId = text("friend_union_id").ifEmpty { null })
        when (json["action"]?.jsonPrimitive?.int) {
            // If follow fails, for example on yourself, it throws before the nickname is stored as
            // the friend's alias.
            1 -> follow(me, friend).also { friend.alias = text("friend_nickname") }
            // Removing an edge that is absent is a silent no-op.
            2 -> follows.remove(me.sdkUserId to friend.sdkUserId)
            else -> throw Failure(400, "unknown action")
        }
        // Success is an empty JSON object.
        return JsonObject(emptyMap())
    }
}
