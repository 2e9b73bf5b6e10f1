/*
 * Runs a Capacitor plugin whose methods share one private SharedPreferences file named "ads".
 * acceptPrivacy and revokeConsent write the "policy1177" and "consent1177" flags, and status reads
 * them back alongside fixed ad fields. integrity hands the optional nonce to Integrity.proof and
 * returns its JSON unchanged. exitGame and revokeConsent resolve their call before exit tears the
 * activity and process down, so the web side gets its answer first. Resume and pause hooks emit
 * appState events carrying active true or false.
 */
package cn.solrivik.game;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 平台插件 SolrivikPlatform（Capacitor 版，与 godot/PlatformModule 同规则）：退出游戏、记录隐私同意、
 * 状态查询、完整性凭证、撤回广告同意；前后台切换时发 appState 事件。这一侧没有广告模块。
 */
@CapacitorPlugin(name = "SolrivikPlatform")
public class SolrivikPlatformPlugin extends Plugin {

    /**
     * Every method opens this same file, so a flag written by acceptPrivacy or revokeConsent is
     * the one status reads.
     */
    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("ads", Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void exitGame(PluginCall call) {
        call.resolve();      // 先答应，再退出
        // exit only posts its work to the UI thread, so this method returns before the process
        // actually ends.
        exit();
    }

    @PluginMethod
    public void acceptPrivacy(PluginCall call) {
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // status call right after already sees true.
        prefs().edit().putBoolean("policy1177", true).apply();
        call.resolve();
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject status = new JSObject();
        status.put("platform", "android");
        // Both flags default to false when never written, so a fresh install reports
        // policyAccepted and consent as false; the two ad fields are always false here.
        status.put("policyAccepted", prefs().getBoolean("policy1177", false));
        status.put("packageName", getContext().getPackageName());
        status.put("adsConfigured", false);
        status.put("adsReady", false);
        status.put("consent", prefs().getBoolean("consent1177", false));
        call.resolve(status);
    }

    @PluginMethod
    public void integrity(PluginCall call) {
        try {
            // A call without "nonce" builds the proof with an empty nonce; the application context
            // is passed rather than the activity.
            call.resolve(JSObject.fromJSONObject(
                    Integrity.proof(getContext().getApplicationContext(), call.getString("nonce", ""))));
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing.
            call.reject(String.valueOf(e.getMessage()), "PLUGIN_ERROR");
        }
    }

    @PluginMethod
    public void revokeConsent(PluginCall call) {
        // ── 清掉广告同意，然后退出游戏
        prefs().edit().putBoolean("consent1177", false).commit();
        // The commit above writes synchronously, unlike apply in acceptPrivacy, so the cleared
        // flag is on disk before exit kills the process.
        call.resolve();
        exit();
    }

    private void exit() {
        // finishAffinity closes this activity and those below it in its task, then System.exit(0)
        // ends the process, both on the UI thread.
        getActivity().runOnUiThread(() -> {
            getActivity().finishAffinity();
            System.exit(0);
        });
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // Listeners registered for "appState" get {active: true} here and {active: false} on
        // pause.
        state(true);
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        state(false);
    }

    private void state(boolean active) {
        JSObject event = new JSObject();
        event.put("active", active);
        notifyListeners("appState", event);
    }
}
