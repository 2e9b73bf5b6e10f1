/*
 * Hosts the Capacitor web game full-screen with the system bars hidden, and routes the back
 * gesture first to the page and then to an exit dialog. Plugins are registered before the bridge
 * is created. Full-screen is reapplied when the window regains focus or the player dismisses the
 * dialog.
 */
package cn.solrivik.game;

import android.app.AlertDialog;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

/**
 * Capacitor 主 Activity。
 * 设置沉浸式全屏（隐藏状态栏和导航栏），
 * 并拦截返回键：先交给网页处理，未处理时弹出退出确认，退出前保存进度。
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration has to come before super.onCreate, which builds the bridge that exposes
        // these plugins to the page.
        registerPlugin(SolrivikPlatformPlugin.class);
        registerPlugin(SolrivikCloudPlugin.class);
        super.onCreate(savedInstanceState);
        enterFullscreen();

        // An enabled callback tied to this activity's lifecycle replaces the default back
        // behaviour, which would finish the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The page gets the first chance at back. Any result other than the literal "true"
                // opens the exit dialog, including when SolrivikAndroid is absent.
                getBridge().getWebView().evaluateJavascript(
                    "Boolean(window.SolrivikAndroid && window.SolrivikAndroid.handleBack())",
                    result -> {
                        if (!"true".equals(result)) {
                            // Exit runs the page's save hook and finishes only when that
                            // evaluation's result callback fires; the returned value is ignored.
                            new AlertDialog.Builder(MainActivity.this)
                                .setTitle("退出游戏？")
                                .setMessage("当前进度会在退出前保存。")
                                .setNegativeButton("继续玩", (dialog, which) ->
                                    MainActivity.this.enterFullscreen())
                                .setPositiveButton("退出", (dialog, which) ->
                                    MainActivity.this.getBridge().getWebView()
                                        .evaluateJavascript(
                                            "window.SolrivikAndroid && window.SolrivikAndroid.save()",
                                            value -> MainActivity.this.finish()))
                                .show();
                        }
                    });
            }
        });
    }

    /** 设置沉浸式全屏模式：隐藏状态栏和导航栏 */
    private void enterFullscreen() {
        // Lets content draw under where the bars were, so hiding them leaves no empty inset.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat ctrl =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        ctrl.hide(WindowInsetsCompat.Type.systemBars());
        // An edge swipe shows the bars only temporarily instead of leaving immersive mode.
        ctrl.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Other windows, such as the exit dialog, can bring the bars back, so immersion is
        // restored each time focus returns.
        if (hasFocus) enterFullscreen();
    }
}
