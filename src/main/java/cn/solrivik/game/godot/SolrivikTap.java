/*
 * Hosts the game's Android plugin modules inside Godot. Each module is registered under its
 * name(), with host pointing back here, and Godot's call() splits a Module.method path to reach
 * it. Results and events go back to the script as the result and event signals, carrying JSON
 * text. Pause, resume and destroy are forwarded to every module, and activity results only to the
 * vault module's file helper.
 */
package cn.solrivik.game.godot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONObject;

/**
 * Godot 插件宿主：按模块名把调用分发给各模块，并转发生命周期。
 */
public class SolrivikTap extends GodotPlugin {

    private final Map<String, Module> modules = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    // Activity 为 null 时用的应用上下文缓存
    private volatile Context cachedAppCtx;

    public SolrivikTap(Godot godot) {
        super(godot);
        Activity activity = getActivity();
        if (activity != null) cachedAppCtx = activity.getApplicationContext();

        // Lookup is by name, so order does not matter for calls; a later module with the same name
        // would replace an earlier one in the map.
        add(new PlatformModule());
        add(new CloudModule());
        add(new ComplianceModule());
        add(new LeaderboardModule());
        add(new VaultModule());
        add(new PhotoModule());
        add(new LegacyModule());
        add(new BattleModule());
        add(new RelationModule());
        add(new AchievementModule());
        // 广告模块可选，类不存在时跳过
        try {
            // Loaded by reflection, so any failure, including a missing class or a throwing
            // constructor, just leaves ads unregistered and absent from has().
            add((Module) Class.forName("cn.solrivik.game.godot.AdsModule")
                    .getDeclaredConstructor().newInstance());
        } catch (Throwable ignored) {
        }
    }

    /** 按名字取模块，供模块之间互用。 */
    Module module(String name) {
        return modules.get(name);
    }

    private void add(Module module) {
        module.host = this;
        modules.put(module.name(), module);
    }

    @Override
    public Set<SignalInfo> getPluginSignals() {
        return Set.of(
                new SignalInfo("result", Integer.class, Boolean.class, String.class),
                new SignalInfo("event", String.class, String.class));
    }

    @UsedByGodot
    public void call(int id, String path, String argsJson) {
        // The path is "Module.method", e.g. "SolrivikLeaderboard.submitScores". dot > 0 also
        // rejects an empty module name.
        int dot = path.indexOf('.');
        // A path with no dot, such as "SolrivikLegacy", gives dot -1 and a null module, so it is
        // rejected with UNIMPLEMENTED. The method is everything after the first dot.
        Module module = dot > 0 ? modules.get(path.substring(0, dot)) : null;
        Call call = new Call(this, id);
        if (module == null) {
            call.reject("没有这个插件方法：" + path, "UNIMPLEMENTED");
            return;
        }
        try {
            // Null or empty args become an empty object. Malformed JSON throws here and, like any
            // throw from the module, is reported as PLUGIN_ERROR with the exception message.
            call.args = (argsJson == null || argsJson.isEmpty())
                    ? new JSONObject() : new JSONObject(argsJson);
            module.call(path.substring(dot + 1), call);
        } catch (Throwable e) {
            call.reject(String.valueOf(e.getMessage()), "PLUGIN_ERROR");
        }
    }

    @UsedByGodot
    public boolean has(String moduleName) {
        return modules.containsKey(moduleName);
    }

    Activity activity() { return getActivity(); }

    /** Activity 为 null 时退回缓存的应用上下文。 */
    Context appContext() {
        // Refreshes the cache whenever an Activity is present, falling back to the Activity itself
        // if it has no application context. With no Activity, it returns whatever was cached,
        // which stays null if no Activity was ever seen.
        Activity activity = getActivity();
        if (activity != null) {
            Context ctx = activity.getApplicationContext();
            if (ctx != null) cachedAppCtx = ctx;
            return ctx != null ? ctx : activity;
        }
        return cachedAppCtx;
    }

    void ui(Runnable task) {                        // 在 UI 线程执行
        Activity activity = getActivity();
        // Without an Activity, the task still reaches the main looper through the handler.
        if (activity != null) activity.runOnUiThread(task);
        else main.post(task);
    }

    void emit(String name, JSONObject data) {
        emitSignal("event", name, data == null ? "{}" : data.toString());
    }

    void reply(int id, boolean ok, JSONObject value) {
        // Sends the request id and success flag with the JSON text; a null value goes out as {} so
        // the script always gets parseable text.
        emitSignal("result", id, ok, value == null ? "{}" : value.toString());
    }

    @Override public void onMainPause() {
        super.onMainPause();
        for (Module module : modules.values()) module.onPause();
    }

    @Override public void onMainResume() {
        super.onMainResume();
        for (Module module : modules.values()) module.onResume();
    }

    @Override
    public void onMainActivityResult(int request, int result, Intent data) {
        super.onMainActivityResult(request, result, data);
        VaultModule vault = (VaultModule) modules.get("SolrivikVault");
        // Only the vault module receives activity results, and only while its files helper exists.
        if (vault != null && vault.files != null) vault.files.onActivityResult(request, result, data);
    }

    @Override public void onMainDestroy() {
        // Modules are told first, so their pending calls are rejected before the plugin's own
        // teardown runs.
        for (Module module : modules.values()) module.onDestroy();
        super.onMainDestroy();
    }

    @Override public String getPluginName() { return "SolrivikTap"; }
}
