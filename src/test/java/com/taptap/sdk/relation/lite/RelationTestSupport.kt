package com.taptap.sdk.relation.lite

import android.app.Activity
import android.content.Intent
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import server.relation.RelationServer

/** Init, sign-in and a relation server with the signed-in player "me" and three others. */
object RelationTestSupport {
    lateinit var me: RelationServer.User
    lateinit var ana: RelationServer.User
    lateinit var bo: RelationServer.User
    lateinit var cy: RelationServer.User

    /** An empty relation server, SDK init and a player signed in with [scopes] (known to the server as "me"). */
    fun signIn(vararg scopes: String) {
        RelationServer.reset()
        TapTapSdk.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions("YOUR_TAPTAP_CLIENT_ID", "token", 0))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        TapTapLogin.loginWithScopes(activity, arrayOf(*scopes), object : TapTapCallback<TapTapAccount> {
            override fun onSuccess(result: TapTapAccount) {}
        })
        me = RelationServer.addUser(TapTapLogin.getCurrentTapAccount().openId, "me")
    }

    fun setUp(vararg scopes: String = arrayOf("public_profile", "user_friends")) {
        signIn(*scopes)
        ana = RelationServer.addUser("open-ana", "Ana")
        bo = RelationServer.addUser("open-bo", "Bo")
        cy = RelationServer.addUser("open-cy", "Cy")
    }

    /** Runs the main looper until [done] holds (the relation server answers on other threads). */
    fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (true) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    private val shown = mutableListOf<ActivityController<*>>()

    /** The activity [intent] starts, created and shown until tearDown. */
    fun <T : Activity> show(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).setup().also { shown += it }.get()

    /** A shown [activity] recreated from its saved state, as after a rotation. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> recreate(activity: T): T = shown.first { it.get() === activity }.recreate().get() as T

    /** The activity the SDK started last, created and shown until tearDown. */
    fun <T : Activity> startedActivity(type: Class<T>): T {
        val intent: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertTrue("started ${intent.component}", intent.component?.className == type.name)
        return show(type, intent)
    }

    /**
     * Closes the shown activities and lets their coroutines end on the main looper (which the next test
     * resets): else their screens stay subscribed to the shared data store's flows.
     */
    fun tearDown() {
        shown.forEach { it.pause().stop().destroy() }
        shown.clear()
        ShadowLooper.idleMainLooper()
    }
}
