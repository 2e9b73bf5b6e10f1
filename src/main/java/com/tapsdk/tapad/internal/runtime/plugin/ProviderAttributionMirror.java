/*
 * Copies a provider's attribution view into a set of slot containers by drawing it into a bitmap,
 * showing that bitmap in every slot and hiding the original view. attachView picks the source
 * view, either directly or by matching layout params among hostRoot's children, and starts a
 * ProviderTagCapture. That capture draws the view into an ARGB bitmap on a posted run and on each
 * pre-draw, and hands the first bitmap with a non-transparent pixel to applyBitmap. applyBitmap
 * swaps in a new AttributionBitmapInstaller registered as the slot listener; the installer records
 * background, padding and child visibility so its release can restore them. hiddenSources and the
 * installer state are undone by release(), after which attach and apply calls return false.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class ProviderAttributionMirror {
    private final FrameLayout hostRoot;
    private final ProviderAttributionSlots slots;
    /**
     * Keyed by identity; holds each source's visibility from before it was first hidden, so
     * release can put back the real original value.
     */
    private final Map<View, Integer> hiddenSources = new IdentityHashMap<>();
    private ProviderTagCapture providerTagCapture;
    private AttributionBitmapInstaller bitmapInstaller;
    private boolean released;

    public ProviderAttributionMirror(FrameLayout hostRoot, ProviderAttributionSlots slots) {
        if (hostRoot == null) throw new IllegalArgumentException("missing provider attribution host");
        this.hostRoot = hostRoot;
        // A null slots argument gets a freshly constructed ProviderAttributionSlots, so no later
        // call needs a null check.
        this.slots = slots == null ? new ProviderAttributionSlots() : slots;
    }

    /**
     * Width and height are clamped to at least 1 before dp conversion; e.g. a width of 0 becomes
     * dp(1), which is 2 px at density 2.0.
     */
    public FrameLayout.LayoutParams createLayoutParams(int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(Math.max(1, width)),
                dp(Math.max(1, height)));
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.topMargin = dp(20);
        params.rightMargin = dp(20);
        return params;
    }

    public boolean attachView(FrameLayout.LayoutParams initialParams) {
        if (released || initialParams == null) return false;
        // findDirectChild returns null when nothing matches, and the View overload then returns
        // false.
        return attachView(findDirectChild(initialParams));
    }

    /**
     * The caller keeps ownership: ownsBitmap is false, so the mirror never recycles it, and a null
     * source means no view is hidden.
     */
    public boolean applyBitmap(Bitmap bitmap) {
        return applyBitmap(bitmap, false, null);
    }

    public boolean attachView(View view) {
        if (released || view == null) return false;
        // While a previous bitmap is still shown in a live slot, every earlier source is set back
        // to INVISIBLE and the new view is hidden at once; the old bitmap stays in the slots until
        // a new capture replaces it.
        if (bitmapInstaller != null && bitmapInstaller.hasCurrentMirror()) {
            for (View source : hiddenSources.keySet()) source.setVisibility(View.INVISIBLE);
            hideSource(view);
        }
        // Only one capture runs at a time; a new attach replaces the pending one.
        stopCapture();
        providerTagCapture = new ProviderTagCapture(view);
        providerTagCapture.start();
        return true;
    }

    public List<ViewGroup> getSlots() {
        return slots.snapshot();
    }

    public void release() {
        if (released) return;
        released = true;
        stopCapture();
        replaceInstaller(null);
        // Each source goes back to the visibility recorded when it was first hidden.
        for (Map.Entry<View, Integer> entry : hiddenSources.entrySet()) {
            entry.getKey().setVisibility(entry.getValue());
        }
        hiddenSources.clear();
    }

    private boolean applyBitmap(Bitmap bitmap, boolean ownsBitmap, View source) {
        // Empty, recycled or fully transparent bitmaps are rejected; an owned one is recycled here
        // because nothing else holds it.
        if (released || bitmap == null || bitmap.isRecycled() || !hasVisiblePixels(bitmap)) {
            if (ownsBitmap && bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            return false;
        }
        // A successful apply ends any pending capture, and replacing the installer releases the
        // old one, which removes its images, restores its slots and recycles its bitmap if owned.
        stopCapture();
        replaceInstaller(new AttributionBitmapInstaller(bitmap, ownsBitmap, source));
        return true;
    }

    private View findDirectChild(FrameLayout.LayoutParams initialParams) {
        View matched = null;
        // Slot containers are skipped. A child matches by identity of its params or by equal size,
        // gravity and margins, as when it was added with a copy of createLayoutParams' result. The
        // last match wins.
        for (int i = 0; i < hostRoot.getChildCount(); i++) {
            View child = hostRoot.getChildAt(i);
            if (child instanceof ViewGroup && slots.contains((ViewGroup) child)) continue;
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params == initialParams
                    || params instanceof FrameLayout.LayoutParams
                    && sameInitialPlacement((FrameLayout.LayoutParams) params, initialParams)) {
                matched = child;
            }
        }
        return matched;
    }

    private static boolean sameInitialPlacement(
            FrameLayout.LayoutParams left,
            FrameLayout.LayoutParams right) {
        return left.width == right.width
                && left.height == right.height
                && left.gravity == right.gravity
                && left.leftMargin == right.leftMargin
                && left.topMargin == right.topMargin
                && left.rightMargin == right.rightMargin
                && left.bottomMargin == right.bottomMargin;
    }

    /**
     * The old installer is unregistered before its release, so the slots no longer notify it.
     */
    private void replaceInstaller(AttributionBitmapInstaller installer) {
        if (bitmapInstaller != null) {
            slots.removeListener(bitmapInstaller);
            bitmapInstaller.release();
        }
        bitmapInstaller = installer;
        if (installer != null) slots.addListener(installer);
    }

    private void stopCapture() {
        if (providerTagCapture == null) return;
        providerTagCapture.stop();
        providerTagCapture = null;
    }

    private void hideSource(View source) {
        if (source == null) return;
        if (!hiddenSources.containsKey(source)) {
            hiddenSources.put(source, source.getVisibility());
        }
        source.setVisibility(View.INVISIBLE);
    }

    /**
     * Multiplies by screen density, rounds and keeps at least 1; e.g. 20 at density 2.75 gives 55
     * px.
     */
    private int dp(int value) {
        float density = hostRoot.getResources().getDisplayMetrics().density;
        return Math.max(1, Math.round(value * density));
    }

    /**
     * Holds one bitmap and mirrors it into every slot reported to onSlotAvailable, remembering
     * what it changed in each slot.
     */
    public final class AttributionBitmapInstaller implements ProviderAttributionSlots.Listener {
        private final Bitmap bitmap;
        private final boolean ownsBitmap;
        private final View source;
        private final Map<ViewGroup, SlotState> slotStates = new IdentityHashMap<>();
        private final Map<View, Integer> childVisibilities = new IdentityHashMap<>();

        public AttributionBitmapInstaller(Bitmap bitmap, boolean ownsBitmap, View source) {
            this.bitmap = bitmap;
            this.ownsBitmap = ownsBitmap;
            this.source = source;
        }

        @Override
        public void onSlotAvailable(ViewGroup slot) {
            // Does nothing once the bitmap has been recycled.
            if (slot == null || bitmap.isRecycled()) return;
            // State is captured only the first time a slot is seen, so a repeat call does not
            // record the already-cleared background and padding.
            if (!slotStates.containsKey(slot)) {
                slotStates.put(slot, new SlotState(slot));
            }
            slot.setBackgroundColor(Color.TRANSPARENT);
            slot.setPadding(0, 0, 0, 0);
            // Walks backwards because removeViewAt shifts later indices. Any earlier mirror image
            // is removed, so a slot holds one; other children are hidden, with their first
            // visibility recorded.
            for (int i = slot.getChildCount() - 1; i >= 0; i--) {
                View child = slot.getChildAt(i);
                if (child instanceof ProviderAttributionImageView) {
                    slot.removeViewAt(i);
                    continue;
                }
                if (!childVisibilities.containsKey(child)) {
                    childVisibilities.put(child, child.getVisibility());
                }
                child.setVisibility(View.INVISIBLE);
            }
            ImageView image = new ProviderAttributionImageView(slot.getContext());
            image.setImageBitmap(bitmap);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setAdjustViewBounds(false);
            image.setContentDescription("provider attribution");
            slot.addView(image, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // hideSource records the source's visibility only once, so repeated slots do not
            // overwrite it with INVISIBLE.
            hideSource(source);
        }

        /**
         * True only if a slot this installer filled is still present in the slots' current
         * snapshot.
         */
        public boolean hasCurrentMirror() {
            for (ViewGroup slot : slots.snapshot()) {
                if (slotStates.containsKey(slot)) return true;
            }
            return false;
        }

        /**
         * Removes every mirror image in the filled slots and restores only the children whose
         * visibility it recorded. It then restores background and padding and recycles the bitmap
         * if owned.
         */
        public void release() {
            for (Map.Entry<ViewGroup, SlotState> entry : slotStates.entrySet()) {
                ViewGroup slot = entry.getKey();
                for (int i = slot.getChildCount() - 1; i >= 0; i--) {
                    View child = slot.getChildAt(i);
                    if (child instanceof ProviderAttributionImageView) {
                        slot.removeViewAt(i);
                    } else if (childVisibilities.containsKey(child)) {
                        child.setVisibility(childVisibilities.get(child));
                    }
                }
                entry.getValue().restore(slot);
            }
            slotStates.clear();
            childVisibilities.clear();
            if (ownsBitmap && !bitmap.isRecycled()) bitmap.recycle();
        }
    }

    public static final class ProviderAttributionImageView extends ImageView {
        public ProviderAttributionImageView(Context context) {
            super(context);
        }
    }

    /**
     * Retries the capture on a posted runnable and on every pre-draw until one succeeds, and stops
     * for good when the view detaches.
     */
    public final class ProviderTagCapture implements ViewTreeObserver.OnPreDrawListener,
            View.OnAttachStateChangeListener, Runnable {
        private final View providerTag;
        private boolean registered;
        private boolean stopped;

        public ProviderTagCapture(View providerTag) {
            this.providerTag = providerTag;
        }

        public void start() {
            providerTag.addOnAttachStateChangeListener(this);
            registerPreDraw();
            providerTag.post(this);
        }

        public void stop() {
            // Idempotent, since both applyBitmap and captureIfReady may stop the same capture.
            if (stopped) return;
            stopped = true;
            providerTag.removeCallbacks(this);
            providerTag.removeOnAttachStateChangeListener(this);
            ViewTreeObserver observer = providerTag.getViewTreeObserver();
            if (registered && observer.isAlive()) observer.removeOnPreDrawListener(this);
            registered = false;
        }

        @Override
        public boolean onPreDraw() {
            captureIfReady();
            // Returning true lets the current frame draw.
            return true;
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            // Registers the pre-draw listener now if start could not because the observer was not
            // alive.
            registerPreDraw();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            stop();
        }

        @Override
        public void run() {
            captureIfReady();
        }

        private void registerPreDraw() {
            if (registered || stopped) return;
            ViewTreeObserver observer = providerTag.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.addOnPreDrawListener(this);
                registered = true;
            }
        }

        // Renders the provider tag into a bitmap once it has a size and mirrors it if anything was drawn.
        private void captureIfReady() {
            // A view with no size yet is skipped; a later pre-draw retries.
            if (stopped || providerTag.getWidth() <= 0 || providerTag.getHeight() <= 0) return;
            Bitmap snapshot;
            try {
                snapshot = Bitmap.createBitmap(
                        providerTag.getWidth(),
                        providerTag.getHeight(),
                        Bitmap.Config.ARGB_8888);
                providerTag.draw(new Canvas(snapshot));
            } catch (Throwable ignored) {
                return;
            }
            if (!hasVisiblePixels(snapshot)) {
                snapshot.recycle();
                return;
            }
            // On failure, such as a fully transparent or released state, capture keeps running; on
            // success applyBitmap has already stopped it and this call is a no-op.
            if (applyBitmap(snapshot, true, providerTag)) stop();
        }
    }

    /**
     * Snapshot of a slot's background and padding, taken before the installer clears them.
     */
    public static final class SlotState {
        private final Drawable background;
        private final int paddingLeft;
        private final int paddingTop;
        private final int paddingRight;
        private final int paddingBottom;

        public SlotState(ViewGroup slot) {
            Drawable source = slot.getBackground();
            Drawable.ConstantState constant = source == null ? null : source.getConstantState();
            // A drawable with a ConstantState is copied and mutated, so restore gets its own
            // instance; one without it is kept as the same object.
            background = constant == null ? source : constant.newDrawable(slot.getResources()).mutate();
            paddingLeft = slot.getPaddingLeft();
            paddingTop = slot.getPaddingTop();
            paddingRight = slot.getPaddingRight();
            paddingBottom = slot.getPaddingBottom();
        }

        public void restore(ViewGroup slot) {
            slot.setBackground(background);
            slot.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }

    /**
     * Reads all pixels into one array, e.g. 4000 ints for a 100x40 bitmap, and returns at the
     * first one with non-zero alpha; zero-sized or fully transparent bitmaps give false.
     */
    private static boolean hasVisiblePixels(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 0 || height <= 0) return false;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pixel : pixels) {
            if (Color.alpha(pixel) != 0) return true;
        }
        return false;
    }
}
