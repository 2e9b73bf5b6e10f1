/*
 * Drives the SolrivikCloud plugin through a Page whose reported lines are discarded. It checks
 * status, login that needs consent, the upload, list and download cycle, and the error code each
 * refused call returns. The helpers unwrap answers: data asserts success and returns the data
 * object, and code asserts failure and returns the error code. login accepts privacy first,
 * because cloud login is refused until then.
 */
package cn.solrivik.game;

import static cn.solrivik.game.Page.SAVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taptap.sdk.login.TapTapLogin;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SolrivikCloudPluginTest {
    private Page page;

    @Before
    public void start() {
        page = new Page(s -> { });
    }

    /**
     * Every call goes to the SolrivikCloud plugin, and the answer is a JSON envelope holding
     * success plus either data or error.
     */
    private JSONObject cloud(String method, String options) {
        return page.call("SolrivikCloud", method, options);
    }

    private JSONObject data(String method, String options) throws Exception {
        JSONObject a = cloud(method, options);
        // The whole answer is the assertion message, so a failed call shows its error code in the
        // test output.
        assertTrue(a.toString(), a.getBoolean("success"));
        return a.getJSONObject("data");
    }

    private String code(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("code");
    }

    private void login() throws Exception {
        page.call("SolrivikPlatform", "acceptPrivacy", "{}");
        assertTrue(data("login", "{}").getBoolean("loggedIn"));
    }

    @Test
    public void loginNeedsPrivacyConsent() throws Exception {
        JSONObject s = data("status", "{}");
        assertTrue(s.getBoolean("configured"));
        assertFalse(s.getBoolean("busy"));
        assertFalse(s.getBoolean("loggedIn"));
        assertEquals("v2.0", s.getString("version"));
        // Login before acceptPrivacy is refused with CONSENT_REQUIRED, and the same call succeeds
        // once consent is given.
        assertEquals("CONSENT_REQUIRED", code(cloud("login", "{}")));
        page.call("SolrivikPlatform", "acceptPrivacy", "{}");
        JSONObject account = data("login", "{}");
        assertTrue(account.getBoolean("initialized"));
        assertFalse(account.getString("openId").isEmpty());
        // status reports the same openId that login returned.
        assertEquals(account.getString("openId"), data("status", "{}").getString("openId"));
        assertFalse(data("logout", "{}").getBoolean("loggedIn"));
    }

    @Test
    public void uploadListDownloadRoundTrip() throws Exception {
        login();
        // A first upload without a uuid creates an archive named solrivik_main.
        JSONObject created = data("upload", new JSONObject().put("payload", SAVE).toString());
        assertEquals("solrivik_main", created.getString("name"));
        JSONObject listed = data("list", "{}").getJSONArray("archives").getJSONObject(0);
        assertEquals(created.getString("uuid"), listed.getString("uuid"));
        // The listed size is compared with the payload's character count.
        assertEquals(SAVE.length(), listed.getInt("size"));
        // Replacing '3' with '4' keeps the length but changes the content. Passing the uuid makes
        // this an update, so the list still holds one archive.
        JSONObject updated = data("upload", new JSONObject().put("payload", SAVE.replace('3', '4'))
                .put("uuid", created.getString("uuid")).toString());
        assertEquals(1, data("list", "{}").getJSONArray("archives").length());
        // The upload answer itself is passed as the download request, so whatever ids it carries
        // are what download reads.
        JSONObject down = data("download", updated.toString());
        assertEquals(SAVE.replace('3', '4'), down.getString("payload"));
        assertEquals(data("status", "{}").getString("openId"), down.getString("openId"));
    }

    @Test
    public void errorPaths() throws Exception {
        assertEquals("LOGIN_REQUIRED", code(cloud("list", "{}")));
        page.call("SolrivikPlatform", "acceptPrivacy", "{}");
        // A null login answer makes the next login end as cancelled.
        TapTapLogin.answerNextLogin(null);
        assertEquals("LOGIN_CANCELLED", code(cloud("login", "{}")));
        login();
        // An upload with no payload fails the size check.
        assertEquals("CLOUD_SIZE", code(cloud("upload", "{}")));
        // Changing the version field from 1 to 2 leaves valid JSON that is still refused as a
        // save.
        assertEquals("SAVE_INVALID", code(cloud("upload",
                new JSONObject().put("payload", SAVE.replace("\"v\":1", "\"v\":2")).toString())));
        assertEquals("SAVE_EXPORT", code(cloud("upload", "{\"payload\":\"not json\"}")));
        // A uuid alone does not name an archive. With a fileId as well, the lookup goes through
        // and fails as not found.
        assertEquals("ARCHIVE_INVALID", code(cloud("download", "{\"uuid\":\"u\"}")));
        assertEquals("CLOUD_404", code(cloud("download", "{\"uuid\":\"u\",\"fileId\":\"f\"}")));
        String upload = new JSONObject().put("payload", SAVE).toString();
        // send queues both uploads before either is answered, so the second finds the cloud slot
        // taken while the first still completes.
        String first = page.send("SolrivikCloud", "upload", upload);
        String second = page.send("SolrivikCloud", "upload", upload);
        assertEquals("CLOUD_BUSY", code(page.answer(second)));
        assertTrue(page.answer(first).getBoolean("success"));
    }
}
