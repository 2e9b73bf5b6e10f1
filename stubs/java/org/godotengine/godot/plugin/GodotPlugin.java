// Stand-in for the Godot engine's plugin base class (the engine is not rebuilt): a plugin reaches the
// engine's activity, emits the signals it declared (name and argument types are checked), and hears
// the host activity's lifecycle through the onMain* methods the host calls.
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.content.Intent;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    protected Activity getActivity() {
        return godot.getActivity();
    }

    public abstract String getPluginName();

    public Set<SignalInfo> getPluginSignals() {
        return Collections.emptySet();
    }

    protected void emitSignal(String name, Object... args) {
        for (SignalInfo signal : getPluginSignals()) {
            if (!signal.getName().equals(name)) continue;
            Class<?>[] types = signal.getParamTypes();
            if (args.length != types.length) break;
            for (int i = 0; i < args.length; i++) {
                if (args[i] != null && !types[i].isInstance(args[i])) {
                    throw new IllegalArgumentException("signal " + name + ": argument " + i + " is not a " + types[i]);
                }
            }
            godot.onPluginSignal(name, args);
            return;
        }
        throw new IllegalArgumentException("signal " + name + " is not declared with these arguments");
    }

    public void onMainActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onMainPause() {
    }

    public void onMainResume() {
    }

    public void onMainDestroy() {
    }
}
