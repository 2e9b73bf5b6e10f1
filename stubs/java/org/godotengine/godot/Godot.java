// Stand-in for the Godot engine's Android host object (the engine is not rebuilt): it holds the
// activity the engine runs on and hands every signal a plugin emits to the host's listener.
package org.godotengine.godot;

import android.app.Activity;

import java.util.function.BiConsumer;

public class Godot {
    private final Activity activity;
    private final BiConsumer<String, Object[]> signals;

    public Godot(Activity activity, BiConsumer<String, Object[]> signals) {
        this.activity = activity;
        this.signals = signals;
    }

    public Activity getActivity() {
        return activity;
    }

    /** What the engine does with a plugin's signal: passes its name and arguments on. */
    public void onPluginSignal(String name, Object[] args) {
        signals.accept(name, args);
    }
}
