// Stand-in for the SDK login module (sign-in is not rebuilt): one local account per app, kept in the
// app's preferences with the scopes granted; logout signs it out and keeps its openId. Only a test's own call to answerNextLogin makes a
// sign-in fail or be cancelled. SERVICE is the login service registered with ServiceManager; its callbacks
// hear 200001 after each sign-in and 200004 after a logout.
package com.taptap.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.api.LoginService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TapTapLogin {
    private static TapTapException nextFailure;
    private static boolean cancelNext;
    private static final CopyOnWriteArrayList<TapTapLoginCallback> loginCallbacks = new CopyOnWriteArrayList<>();

    public static final LoginService SERVICE = new LoginService() {
        @Override
        public void registerTapLoginCallback(TapTapLoginCallback callback) {
            loginCallbacks.addIfAbsent(callback);
        }

        @Override
        public TapTapAccount getCurrentTapAccount() {
            return TapTapLogin.getCurrentTapAccount();
        }
    };

    private TapTapLogin() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("tap_login_account", Context.MODE_PRIVATE);
    }

    public static TapTapAccount getCurrentTapAccount() {
        Context context = TapTapSdk.getContext();
        if (context == null) return null;
        SharedPreferences preferences = prefs(context);
        String openId = preferences.getString("openId", null);
        if (openId == null || !preferences.getBoolean("signedIn", false)) return null;
        return new TapTapAccount(openId, preferences.getString("name", ""),
                new AccessToken(preferences.getString("kid", ""), preferences.getString("macKey", "")),
                new SdkToken(preferences.getStringSet("scopes", new HashSet<>())));
    }

    public static void loginWithScopes(Activity activity, String[] scopes, TapTapCallback<TapTapAccount> callback) {
        if (cancelNext) {
            cancelNext = false;
            callback.onCancel();
            return;
        }
        if (nextFailure != null) {
            TapTapException failure = nextFailure;
            nextFailure = null;
            callback.onFail(failure);
            return;
        }
        SharedPreferences preferences = prefs(activity.getApplicationContext());
        String openId = preferences.getString("openId", UUID.randomUUID().toString().replace("-", ""));
        Set<String> granted = new HashSet<>(preferences.getStringSet("scopes", new HashSet<>()));
        granted.addAll(Arrays.asList(scopes));
        preferences.edit()
                .putString("openId", openId)
                .putString("name", "玩家" + openId.substring(0, 6))
                .putString("kid", UUID.randomUUID().toString())
                .putString("macKey", UUID.randomUUID().toString())
                .putStringSet("scopes", granted)
                .putBoolean("signedIn", true)
                .commit();
        callback.onSuccess(getCurrentTapAccount());
        notifyStatus(200001);
    }

    public static void logout() {
        Context context = TapTapSdk.getContext();
        if (context != null) prefs(context).edit().putBoolean("signedIn", false).remove("scopes").commit();
        notifyStatus(200004);
    }

    private static void notifyStatus(int status) {
        for (TapTapLoginCallback callback : loginCallbacks) callback.onLoginStatusChange(status);
    }

    /** For a test: the next sign-in fails with the given error, or is cancelled when it is null. */
    public static void answerNextLogin(TapTapException failure) {
        nextFailure = failure;
        cancelNext = failure == null;
    }
}
