/*
 * Tracks whether the window of root or of any added view has focus, and reports changes to a
 * listener. Focus counts only while root is attached and its window is visible. Every attach,
 * detach, focus and layout event calls schedule, which merges into a single posted publish on the
 * main looper. publish recomputes hasFocus and calls the listener only when the value changed. The
 * instance is stored as a tag on root, so find can fetch it from that view.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import com.tapsdk.tapad.R;

import java.util.ArrayList;
import java.util.List;

public final class SurfaceWindowFocus {
    public interface Listener {
        void onFocusChanged(boolean focused);
    }

    private final View root;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<ObservedWindow> windows = new ArrayList<>();
    private final Runnable publish = this::publish;
    /**
     * Null until the first publish, so the first computed value is always delivered.
     */
    private Boolean lastFocus;
    private boolean closed;

    public SurfaceWindowFocus(View root, Listener listener) {
        this.root = root; this.listener = listener;
        // Replaces any instance previously tagged on this root.
        root.setTag(R.id.tapad_dirichlet_surface_window_focus_tag, this);
        addWindow(root);
    }

    public static SurfaceWindowFocus find(View view) {
        Object value = view == null ? null : view.getTag(R.id.tapad_dirichlet_surface_window_focus_tag);
        return value instanceof SurfaceWindowFocus ? (SurfaceWindowFocus) value : null;
    }

    public void addWindow(View window) {
        if (closed || window == null) return;
        // The same view, by identity, is observed only once.
        for (ObservedWindow item : windows) if (item.view == window) return;
        windows.add(new ObservedWindow(window));
        schedule();
    }

    public void removeWindow(View window) {
        for (int i = windows.size() - 1; i >= 0; i--) {
            // Walks backwards so removal does not skip entries.
            if (windows.get(i).view == window) windows.remove(i).close();
        }
        schedule();
    }

    public boolean hasFocus() {
        if (closed || !root.isAttachedToWindow()
                || root.getWindowVisibility() != View.VISIBLE) return false;
        for (ObservedWindow item : windows) {
            if (item.view.isAttachedToWindow() && item.view.hasWindowFocus()) return true;
        }
        return false;
    }

    public void close() {
        if (closed) return;
        closed = true;
        main.removeCallbacks(publish);
        for (ObservedWindow item : windows) item.close();
        windows.clear();
        // The tag is cleared only if it still points here, so a newer instance on the same root
        // keeps its tag.
        if (find(root) == this) root.setTag(R.id.tapad_dirichlet_surface_window_focus_tag, null);
    }

    private void schedule() {
        if (closed) return;
        // Removing before posting merges many events in one frame into one publish.
        main.removeCallbacks(publish);
        main.post(publish);
    }

    private void publish() {
        if (closed) return;
        boolean value = hasFocus();
        if (lastFocus != null && lastFocus == value) return;
        lastFocus = value;
        listener.onFocusChanged(value);
    }

    public final class ObservedWindow implements View.OnAttachStateChangeListener,
            ViewTreeObserver.OnWindowFocusChangeListener, ViewTreeObserver.OnGlobalLayoutListener {
        final View view;
        ViewTreeObserver observer;

        public ObservedWindow(View view) {
            this.view = view; view.addOnAttachStateChangeListener(this);
            if (view.isAttachedToWindow()) observe();
        }

        @Override public void onViewAttachedToWindow(View attached) {
            observe(); schedule();
        }

        @Override public void onViewDetachedFromWindow(View detached) {
            stop(); schedule();
        }

        @Override public void onWindowFocusChanged(boolean value) {
            schedule();
        }

        @Override public void onGlobalLayout() {
            schedule();
        }

        public void observe() {
            // Stops first so a re-attach does not leave listeners on the previous observer.
            stop(); observer = view.getViewTreeObserver();
            if (!observer.isAlive()) return;
            observer.addOnWindowFocusChangeListener(this);
            observer.addOnGlobalLayoutListener(this);
        }

        public void stop() {
            if (observer != null && observer.isAlive()) {
                observer.removeOnWindowFocusChangeListener(this);
                observer.removeOnGlobalLayoutListener(this);
            } observer = null;
        }

        public void close() {
            stop(); view.removeOnAttachStateChangeListener(this);
        }
    }
}
