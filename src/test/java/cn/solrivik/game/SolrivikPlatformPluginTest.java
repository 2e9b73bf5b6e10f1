/*
 * Exercises the SolrivikPlatform plugin on a Page built without the Godot flag. It covers privacy
 * acceptance and status, the integrity proof, appState events across pause and resume, and consent
 * revocation ending the app. prefs reads the "ads" preferences file that revokeConsent writes.
 */
package cn.solrivik.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SolrivikPlatformPluginTest {
    private Page page;

    @Before
    public void start() {
        page = new Page(s -> { });
    }

    private JSONObject data(String method, String options) throws Exception {
        JSONObject a = page.call("SolrivikPlatform", method, options);
        assertTrue(a.toString(), a.getBoolean("success"));
        // optJSONObject lets calls whose answer has no data object pass through this helper.
        return a.optJSONObject("data");
    }

    private SharedPreferences prefs() {
        return page.activity.getSharedPreferences("ads", Context.MODE_PRIVATE);
    }

    @Test
    public void acceptPrivacyThenStatus() throws Exception {
        assertFalse(data("status", "{}").getBoolean("policyAccepted"));
        data("acceptPrivacy", "{}");
        JSONObject status = data("status", "{}");
        assertTrue(status.getBoolean("policyAccepted"));
        assertEquals("cn.solrivik.game", status.getString("packageName"));
        // On this Page, built without the Godot flag, ads report as not configured.
        assertFalse(status.getBoolean("adsConfigured"));
    }

    @Test
    public void integrityProofDependsOnTheNonce() throws Exception {
        JSONObject a = data("integrity", "{\"nonce\":\"n1\"}");
        assertEquals("cn.solrivik.game", a.getString("pkg"));
        // The proof is a 64-character string that stays the same for one nonce and changes when
        // the nonce changes.
        assertEquals(64, a.getString("proof").length());
        assertEquals(a.getString("proof"), data("integrity", "{\"nonce\":\"n1\"}").getString("proof"));
        assertNotEquals(a.getString("proof"), data("integrity", "{\"nonce\":\"n2\"}").getString("proof"));
    }

    @Test
    public void appStateFollowsPauseAndResume() throws Exception {
        // The listener's id is where later appState events are answered.
        String id = page.send("SolrivikPlatform", "addListener", "{\"eventName\":\"appState\"}");
        page.pump(50);
        // The answer left by registering is removed after pumping, so the next answer(id) can only
        // be the event raised by pause.
        page.answers.remove(id);
        page.controller.pause();
        assertFalse(page.answer(id).getJSONObject("data").getBoolean("active"));
        page.answers.remove(id);
        page.controller.resume();
        assertTrue(page.answer(id).getJSONObject("data").getBoolean("active"));
    }

    @Test
    public void revokeConsentClearsItThenExits() {
        // The key is set true first. Reading it back with a default of true then passes only if
        // revokeConsent stored false in it.
        prefs().edit().putBoolean("consent1177", true).commit();
        String id = page.send("SolrivikPlatform", "revokeConsent", "{}");
        // exitOf blocks System.exit and returns the status requested, 0 here. The call still
        // answers success and the activity finishes.
        assertEquals(Integer.valueOf(0), Page.exitOf(() -> page.pump(500)));
        assertTrue(page.answers.get(id).optBoolean("success"));
        assertFalse(prefs().getBoolean("consent1177", true));
        assertTrue(page.activity.isFinishing());
    }
}
