package cn.solrivik.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web page's part for MainActivity under Robolectric: it sends plugin calls through the
 * androidBridge interface, answers the scripts the app asks the page to run, and notes every answer
 * and dialog the page gets.
 */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    final Map<String, JSONObject> answers = new HashMap<>();
    private final MessageHandler bridge;
    private final Consumer<String> log;
    private String lastScript;
    private ValueCallback<String> lastCallback;
    private ValueCallback<String> question;
    private Dialog lastDialog;
    private int ids;

    Page(Consumer<String> log) {
        this.log = log;
        PackageInfo webViewPackage = new PackageInfo();  // Bridge checks the WebView's version
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        pump(20);
    }

    /** Sends a plugin call as the page does and returns its callback id. */
    String send(String plugin, String method, String options) {
        String id = "c" + (++ids);
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** The answer to a call: {success, data} or {success: false, error: {message, code}}. */
    JSONObject answer(String id) {
        for (int i = 0; i < 300 && !answers.containsKey(id); i++) pump(10);
        return answers.get(id);
    }

    JSONObject call(String plugin, String method, String options) {
        return answer(send(plugin, method, options));
    }

    /** Runs the main looper's due tasks one at a time for about ms of real time. */
    void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        do {
            while (!looper.isIdle()) {
                looper.runOneTask();
                observe();
            }
            observe();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Lets ms of the app's time pass, running what falls due on the way. */
    void advance(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long target = SystemClock.uptimeMillis() + ms;
        Duration next;
        while (!(next = looper.getNextScheduledTaskTime()).isZero() && next.toMillis() <= target) {
            looper.runOneTask();
            observe();
        }
        looper.idleFor(Duration.ofMillis(Math.max(0, target - SystemClock.uptimeMillis())));
        pump(20);
    }

    /** The page's answer to the last script the app asked it to run with a callback. */
    void reply(String value) {
        ValueCallback<String> q = question;
        question = null;
        if (q != null) q.onReceiveValue(value);
        pump(20);
    }

    void back() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        pump(20);
    }

    /** Taps the button of the shown dialog whose text is given; false when there is none. */
    boolean tap(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof AlertDialog && d.isShowing()) {
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                    DialogInterface.BUTTON_NEUTRAL}) {
                Button b = ((AlertDialog) d).getButton(which);
                if (b != null && text.contentEquals(b.getText())) {
                    b.performClick();
                    pump(20);
                    return true;
                }
            }
        }
        return false;
    }

    private void observe() {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        ValueCallback<String> callback = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        if (js != null && (js != lastScript || callback != lastCallback)) {
            lastScript = js;
            lastCallback = callback;
            String prefix = "window.Capacitor.fromNative(";
            if (js.startsWith(prefix)) {
                try {
                    JSONObject a = new JSONObject(js.substring(prefix.length(), js.length() - 1));
                    answers.put(a.getString("callbackId"), a);
                    log.accept("answer " + a);
                } catch (Exception e) {
                    log.accept("answer (unreadable) " + js);
                }
            } else {
                if (callback != null) question = callback;
                log.accept("page asked to run: " + js);
            }
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d != lastDialog && d.isShowing()) {
            lastDialog = d;
            if (d instanceof AlertDialog) {
                AlertDialog a = (AlertDialog) d;
                StringBuilder s = new StringBuilder("dialog ").append(shadowOf(a).getTitle())
                        .append(" / ").append(shadowOf(a).getMessage());
                for (int which : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
                    Button b = a.getButton(which);
                    if (b != null && b.getText().length() > 0) s.append(" [").append(b.getText()).append(']');
                }
                log.accept(s.toString());
            }
        }
    }
}
