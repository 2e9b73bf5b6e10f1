/*
 * Answers readWebStorage by checking the app data directory for WebView data folders. If one
 * exists, it loads a blank page in a throwaway WebView and returns that page's localStorage as a
 * JSON object. The work runs on the main looper, and a 15-second timeout rejects the call and
 * destroys the WebView if no result arrives.
 */
package cn.solrivik.game.godot;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

final class LegacyModule extends Module {
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Static because WebView.setDataDirectorySuffix may be called only once per process and only
     * before any WebView exists, so this guards it even across module instances.
     */
    private static boolean suffixDone;

    @Override String name() { return "SolrivikLegacy"; }

    @Override void call(String method, Call call) {
        if ("readWebStorage".equals(method)) {
            main.post(() -> read(call));
        } else {
            call.reject("SolrivikLegacy 没有方法 " + method, "UNIMPLEMENTED");
        }
    }

    // 从旧的 WebView 数据目录里读出全部 localStorage 内容
    private void read(Call call) {
        Activity activity = host.activity();
        if (activity == null) {
            call.reject("界面还没准备好", "NO_ACTIVITY");
            return;
        }
        File data = activity.getDataDir();
        // suffix is true when a folder with the solrivik data-directory suffix exists; only then
        // is the suffix applied, so the new WebView opens that folder rather than the default one.
        boolean suffix = new File(data, "app_webview_solrivik").isDirectory()
                || new File(data, "app_hws_webview_solrivik").isDirectory();
        boolean plain = new File(data, "app_webview").isDirectory()
                || new File(data, "app_hws_webview").isDirectory();
        // With neither folder present, it resolves found false without ever creating a WebView.
        if (!suffix && !plain) {
            JSONObject none = new JSONObject();
            try { none.put("found", false); } catch (Exception ignored) {}
            call.resolve(none);
            return;
        }
        // The suffix API exists from API level 28. A throw, such as when a WebView was already
        // created in this process, is swallowed, and the WebView then uses the default directory.
        if (suffix && !suffixDone && Build.VERSION.SDK_INT >= 28) {
            try { WebView.setDataDirectorySuffix("solrivik"); } catch (Throwable ignored) {}
            suffixDone = true;
        }
        WebView web;
        try {
            web = new WebView(activity);
        } catch (Throwable e) {
            call.reject("WebView 打不开：" + e.getMessage(), "WEBVIEW");
            return;
        }
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // 超时兜底
        final Runnable timeout = () -> {
            call.reject("读取网页存档超时", "TIMEOUT");
            web.destroy();
        };
        main.postDelayed(timeout, 15000);
        web.setWebViewClient(new WebViewClient() {
            boolean done;

            @Override
            public void onPageFinished(WebView view, String url) {
                if (done) return; // 只读一次
                done = true;
                // 回传值是 JSON 编码的字符串，包一层数组后再取出原字符串
                view.evaluateJavascript(
                        "(function(){var o={};for(var i=0;i<localStorage.length;i++)" +
                        "{var k=localStorage.key(i);o[k]=localStorage.getItem(k);}" +
                        "return JSON.stringify(o);})()",
                        result -> {
                            main.removeCallbacks(timeout);
                            try {
                                // evaluateJavascript hands back the string as a JSON literal, so a
                                // result such as a quoted {"lang":"en"} with escaped inner quotes
                                // is decoded by the array back to the plain text {"lang":"en"},
                                // which is then parsed as items.
                                String json = new JSONArray("[" + result + "]").getString(0);
                                JSONObject out = new JSONObject();
                                out.put("found", true);
                                out.put("suffix", suffix);
                                out.put("items", new JSONObject(json));
                                call.resolve(out);
                            } catch (Exception e) {
                                call.reject("网页存档读不出来：" + e.getMessage(), "PARSE");
                            }
                            // The WebView is destroyed whether parsing worked or not, once the
                            // timeout has been cancelled.
                            view.destroy();
                        });
            }
        });
        // localStorage is kept per origin, so this base URL decides which origin's entries are
        // read; the body is empty because only the storage matters.
        web.loadDataWithBaseURL("https://localhost/", "<html><body></body></html>",
                "text/html", "utf-8", null);
    }
}
