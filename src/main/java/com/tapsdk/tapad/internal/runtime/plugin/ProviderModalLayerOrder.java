/*
 * Keeps the direct children of root that contain visible registered modals drawn above every other
 * child by raising their translationZ. Registration order sets their stacking: later modals go
 * above earlier ones. reconcile runs on every register call and on every pre-draw while root is
 * attached. Detaching root or calling close puts back each recorded translationZ.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ProviderModalLayerOrder implements ViewTreeObserver.OnPreDrawListener,
        View.OnAttachStateChangeListener {
    private final ViewGroup root;
    private final List<View> modals = new ArrayList<>();
    /**
     * Original translationZ of each lifted branch; a key present here means that branch is
     * currently lifted.
     */
    private final Map<View, Float> originalTranslationZ = new IdentityHashMap<>();
    private ViewTreeObserver observer;
    private boolean closed;

    public ProviderModalLayerOrder(ViewGroup root) {
        this.root = root;
        root.addOnAttachStateChangeListener(this);
        // A detached root is observed once it attaches; its floating observer would be merged into
        // the window's and leave a second listener there.
        if (root.isAttachedToWindow()) observe();
    }

    public void register(View modal, boolean active) {
        if (closed) return;
        // A modal is listed once; an inactive call removes it.
        if (active && !modals.contains(modal)) modals.add(modal);
        if (!active) modals.remove(modal);
        reconcile();
    }

    public void close() {
        if (closed) return;
        closed = true;
        stopObserving();
        root.removeOnAttachStateChangeListener(this);
        restore();
        modals.clear();
    }

    @Override
    public boolean onPreDraw() {
        reconcile();
        return true;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        observe();
        reconcile();
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        stopObserving();
        restore();
    }

    // Lifts the root children holding visible modals above every other child, in registration order.
    public void reconcile() {
        if (closed) return;
        Set<View> visible = new LinkedHashSet<>();
        for (View modal : modals) {
            View branch = visibleBranch(modal);
            if (branch != null) visible.add(branch);
        }

        // Keys are copied first because entries are removed during the loop; branches no longer
        // visible get their original value back.
        List<View> previous = new ArrayList<>(originalTranslationZ.keySet());
        for (View branch : previous) {
            if (!visible.contains(branch)) {
                branch.setTranslationZ(originalTranslationZ.remove(branch));
            }
        }
        if (visible.isEmpty()) return;

        // The floor is the highest Z among children that are not lifted, starting at 0.
        float backgroundZ = 0f;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (!visible.contains(child)) backgroundZ = Math.max(backgroundZ, child.getZ());
        }
        for (View branch : visible) {
            if (!originalTranslationZ.containsKey(branch)) {
                originalTranslationZ.put(branch, branch.getTranslationZ());
            }
            // Z is elevation plus translationZ; e.g. backgroundZ 4, elevation 2 and original
            // translationZ 0 give minimumZ 3, so Z becomes 5 and the next branch must exceed 5.
            float minimumZ = backgroundZ + 1f - branch.getElevation();
            float nextZ = Math.max(originalTranslationZ.get(branch), minimumZ);
            // Skips the set when the value already matches, since this runs on every pre-draw.
            if (branch.getTranslationZ() != nextZ) branch.setTranslationZ(nextZ);
            backgroundZ = branch.getZ();
        }
    }

    // Returns the direct child of root that contains the modal, or null if any view on the way is hidden.
    private View visibleBranch(View modal) {
        View current = modal;
        // A modal that is root itself, or whose parents never reach root, yields null.
        while (current != root) {
            if (current.getVisibility() != View.VISIBLE) return null;
            ViewParent parent = current.getParent();
            if (parent == root) return root.getVisibility() == View.VISIBLE ? current : null;
            if (!(parent instanceof View)) return null;
            current = (View) parent;
        }
        return null;
    }

    private void observe() {
        // Drops any earlier registration so a re-attach never leaves the listener on an old
        // observer.
        stopObserving();
        observer = root.getViewTreeObserver();
        if (observer.isAlive()) observer.addOnPreDrawListener(this);
    }

    private void stopObserving() {
        if (observer != null && observer.isAlive()) observer.removeOnPreDrawListener(this);
        observer = null;
    }

    private void restore() {
        for (Map.Entry<View, Float> entry : originalTranslationZ.entrySet()) {
            entry.getKey().setTranslationZ(entry.getValue());
        }
        originalTranslationZ.clear();
    }
}
