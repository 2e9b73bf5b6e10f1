// Stand-in for the SDK achievement module and its service (not served): the signed-in player's
// achievements are kept in the app's preferences (unlocked or not, steps so far); every id is a
// normal achievement named by its id. Each unlock or increment answers the registered callbacks:
// success 1 (unlocked) or 2 (steps added), failure 401 when nobody is signed in. With toasts on
// (init's achievement options, setToastEnable) an unlock shows a toast. showAchievements stands for the
// TapTap app's page, which is not rebuilt: one plain toast lists the signed-in player's achievements
// (each id, "unlocked" or its steps so far); signed out it shows nothing.
package com.taptap.sdk.achievement;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TapTapAchievement {
    public static final int UNLOCKED = 1;
    public static final int STEPS_ADDED = 2;
    private static final List<TapAchievementCallback> callbacks = new CopyOnWriteArrayList<>();
    private static boolean toast = true;

    private TapTapAchievement() {
    }

    public static void registerCallback(TapAchievementCallback callback) {
        callbacks.add(callback);
    }

    public static void unregisterCallback(TapAchievementCallback callback) {
        callbacks.remove(callback);
    }

    public static void setToastEnable(boolean enable) {
        toast = enable;
    }

    public static void unlock(String id) {
        SharedPreferences p = player(id);
        if (p == null) return;
        p.edit().putBoolean(id + ".unlocked", true).commit();
        if (toast) Toast.makeText(TapTapSdk.getContext(), "成就解锁：" + id, Toast.LENGTH_SHORT).show();
        for (TapAchievementCallback c : callbacks) {
            c.onAchievementSuccess(UNLOCKED, new TapTapAchievementResult(id, p.getInt(id + ".steps", 0)));
        }
    }

    public static void increment(String id, int steps) {
        SharedPreferences p = player(id);
        if (p == null) return;
        int total = p.getInt(id + ".steps", 0) + steps;
        p.edit().putInt(id + ".steps", total).commit();
        for (TapAchievementCallback c : callbacks) {
            c.onAchievementSuccess(STEPS_ADDED, new TapTapAchievementResult(id, total));
        }
    }

    public static void showAchievements() {
        Context context = TapTapSdk.getContext();
        TapTapAccount account = TapTapLogin.getCurrentTapAccount();
        if (context == null || account == null) return;
        Map<String, String> shown = new TreeMap<>();
        for (Map.Entry<String, ?> e : context.getSharedPreferences("tap_achievement_" + account.getOpenId(),
                Context.MODE_PRIVATE).getAll().entrySet()) {
            String id = e.getKey().substring(0, e.getKey().lastIndexOf('.'));
            if (e.getKey().endsWith(".unlocked")) shown.put(id, "unlocked");
            else shown.putIfAbsent(id, e.getValue() + " steps");
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : shown.entrySet()) text.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        Toast.makeText(context, text.toString().trim(), Toast.LENGTH_LONG).show();
    }

    /** The signed-in player's achievements, or null (after answering 401) when nobody is signed in. */
    private static SharedPreferences player(String id) {
        Context context = TapTapSdk.getContext();
        TapTapAccount account = TapTapLogin.getCurrentTapAccount();
        if (context == null || account == null) {
            for (TapAchievementCallback c : callbacks) c.onAchievementFailure(id, 401, "not logged in");
            return null;
        }
        return context.getSharedPreferences("tap_achievement_" + account.getOpenId(), Context.MODE_PRIVATE);
    }
}
