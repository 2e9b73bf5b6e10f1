package cn.solrivik.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.lang.reflect.Method;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web page's part for MainActivity under Robolectric: it sends plugin calls through the
 * androidBridge interface, answers the scripts the app asks the page to run, and notes every answer
 * and dialog the page gets. In Godot mode it plays the Godot host's part instead: it creates the plugin
 * the manifest names on a plain activity, calls it as the engine does, forwards the activity's lifecycle
 * and results, launches the app's activities the plugin starts and notes every signal it emits.
 */
final class Page {
    static final String SAVE = "{\"S\":{\"v\":1,\"farm\":{\"plots\":3},\"inv\":[]},\"at\":1700000000}";
    final ActivityController<? extends FragmentActivity> controller;
    final FragmentActivity activity;
    WebView webView;
    final Map<String, JSONObject> answers = new ConcurrentHashMap<>();
    private final MessageHandler bridge;
    final GodotPlugin plugin;
    private final Method call;
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private IntentForResult picker;           // a system activity waiting for the player's answer
    private int prompts;                      // questions and pickers so far: a call waits for none of them
    private final Consumer<String> log;
    private int prompted;
    private String lastScript;
    private ValueCallback<String> lastCallback;
    private ValueCallback<String> question;
    private Dialog lastDialog;
    private int ids;

    Page(Consumer<String> log) {
        this(log, false);
    }

    Page(Consumer<String> log, boolean godot) {
        this.log = log;
        Web.last = null;
        Web.loads = godot;
        if (godot) {
            controller = Robolectric.buildActivity(FragmentActivity.class).setup();
            activity = controller.get();
            try {
                String name = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                        PackageManager.GET_META_DATA).metaData.getString("org.godotengine.plugin.v2.SolrivikTap");
                plugin = (GodotPlugin) Class.forName(name).getConstructor(Godot.class)
                        .newInstance(new Godot(activity, this::signal));
                call = plugin.getClass().getMethod("call", int.class, String.class, String.class);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            if (!call.isAnnotationPresent(UsedByGodot.class)) throw new IllegalStateException("call is not for Godot");
            bridge = null;
        } else {
            PackageInfo webViewPackage = new PackageInfo();  // Bridge checks the WebView's version
            webViewPackage.packageName = "com.android.webview";
            webViewPackage.versionName = "130.0.0.0";
            ShadowWebView.setCurrentWebViewPackage(webViewPackage);
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            webView = ((MainActivity) activity).getBridge().getWebView();
            bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
            plugin = null;
            call = null;
        }
        pump(20);
    }

    /** Godot's signals: result(id, ok, json) is kept as the answer to that call, like the page's answers. */
    private void signal(String name, Object[] args) {
        StringBuilder line = new StringBuilder(name);
        for (Object arg : args) line.append(' ').append(arg);
        log.accept(line.toString());
        if (!name.equals("result")) return;
        try {
            answers.put(String.valueOf(args[0]), new JSONObject().put("success", args[1])
                    .put((Boolean) args[1] ? "data" : "error", new JSONObject((String) args[2])));
        } catch (Exception e) {
            log.accept("(unreadable result)");
        }
    }

    /** Sends a plugin call as the page (or the engine) does and returns its callback id. */
    String send(String plugin, String method, String options) {
        prompted = prompts;
        if (call != null) {
            try {
                call.invoke(this.plugin, ++ids, plugin + "." + method, options);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return String.valueOf(ids);
        }
        String id = "c" + (++ids);
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /**
     * The answer to a call: {success, data} or {success: false, error: {message, code}}; null when none
     * came, or in Godot mode when the player or the page was asked something first.
     */
    JSONObject answer(String id) {
        pump(10);                             // what the call started, even when it answered at once
        for (int i = 0; i < 300 && !answers.containsKey(id) && (call == null || prompts == prompted); i++) pump(10);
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
        ValueCallback<String> asked = question;
        question = null;
        if (asked != null) asked.onReceiveValue(value);
        pump(20);
    }

    void back() {
        top().onBackPressed();
        pump(20);
    }

    /** The activity in front: the last one launched that is not finishing, else the first. */
    Activity top() {
        for (int i = started.size() - 1; i >= 0; i--) if (!started.get(i).get().isFinishing()) return started.get(i).get();
        return activity;
    }

    /** The activity's lifecycle; the Godot host forwards it to its plugin. */
    void pause() {
        controller.pause();
        if (plugin != null) plugin.onMainPause();
        pump(50);
    }

    void resume() {
        controller.resume();
        if (plugin != null) plugin.onMainResume();
        pump(50);
    }

    /** Ends the activity (once) and the ones launched for the plugin. */
    void destroy() {
        for (ActivityController<? extends Activity> c : started) if (!c.get().isDestroyed()) c.pause().stop().destroy();
        if (activity.isDestroyed()) return;
        if (plugin != null) plugin.onMainDestroy();
        controller.pause().stop().destroy();
        pump(50);
    }

    /** The player's answer to the waiting system picker: the file picked, or none (null) to cancel. */
    void pick(String file) {
        pump(10);
        IntentForResult waiting = picker;
        picker = null;
        if (waiting == null) {
            log.accept("(no picker waits)");
        } else if (file == null) {
            plugin.onMainActivityResult(waiting.requestCode, Activity.RESULT_CANCELED, null);
        } else {
            plugin.onMainActivityResult(waiting.requestCode, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(new File(file).getAbsoluteFile())));
        }
        pump(20);
    }

    /** Taps the view with the given text (a dialog's button, a view in front); false when there is none. */
    boolean tap(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = find((dialog != null && dialog.isShowing() ? dialog.getWindow() : top().getWindow()).getDecorView(), text);
        while (view != null && !view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        if (view == null || !view.isClickable()) return false;
        view.performClick();
        pump(20);
        return true;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The Godot host launches the app's activities the plugin starts; a system activity waits for the player. */
    private void launch() throws Exception {
        IntentForResult next;
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            ComponentName component = next.intent.getComponent();
            if (component != null && component.getPackageName().equals(activity.getPackageName())) {
                started.add(Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class),
                        next.intent).setup());
                log.accept("activity " + component.getClassName() + " started");
            } else {
                picker = next;
                prompts++;
                log.accept("system activity " + next.intent + " waits for the player");
            }
        }
    }

    private void observe() {
        if (plugin != null) {
            try {
                launch();
            } catch (Exception e) {
                log.accept("(cannot launch: " + e + ")");
            }
            if (Web.last != null) webView = Web.last;
        }
        String js = webView == null ? null : shadowOf(webView).getLastEvaluatedJavascript();
        ValueCallback<String> callback = webView == null ? null : shadowOf(webView).getLastEvaluatedJavascriptCallback();
        if (js != null && (js != lastScript || callback != lastCallback)) {
            lastScript = js;
            lastCallback = callback;
            String prefix = "window.Capacitor.fromNative(";
            if (js.startsWith(prefix)) {
                try {
                    JSONObject answer = new JSONObject(js.substring(prefix.length(), js.length() - 1));
                    answers.put(answer.getString("callbackId"), answer);
                    log.accept("answer " + answer);
                } catch (Exception e) {
                    log.accept("answer (unreadable) " + js);
                }
            } else {
                if (callback != null) {
                    question = callback;
                    prompts++;
                }
                log.accept("page asked to run: " + js);
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            if (dialog instanceof AlertDialog) {
                AlertDialog alert = (AlertDialog) dialog;
                StringBuilder line = new StringBuilder("dialog ").append(shadowOf(alert).getTitle())
                        .append(" / ").append(shadowOf(alert).getMessage());
                for (int which : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
                    Button button = alert.getButton(which);
                    if (button != null && button.getText().length() > 0) line.append(" [").append(button.getText()).append(']');
                }
                log.accept(line.toString());
            }
        }
    }

    /** Runs r with System.exit blocked: the exit status it asked for, or null. */
    static Integer exitOf(Runnable r) {
        Integer[] status = {null};
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int s) {
                status[0] = s;
                throw new SecurityException("exit " + s);
            }
        });
        try {
            r.run();
        } catch (SecurityException stopped) {
            // the exit, blocked
        } finally {
            System.setSecurityManager(before);
        }
        return status[0];
    }

    /** Notes the last WebView given a client; in Godot mode its pages also finish loading. */
    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        static WebView last;
        static boolean loads;
        @RealObject private WebView real;

        @Implementation
        @Override
        protected void setWebViewClient(WebViewClient client) {
            super.setWebViewClient(client);
            last = real;
            if (loads) performSuccessfulPageLoadClientCallbacks();
        }
    }
}
