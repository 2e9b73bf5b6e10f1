/*
 * Hosts an inline ad surface inside a caller-supplied FrameLayout, handing out positive integer
 * tokens that map to Controller objects held weakly in a static table. A caller registers a root,
 * then attaches a live surface session by id. The controller then creates a renderer, listens for
 * attach, layout and window-focus events, and on the main thread asks the session's module to
 * render at the root's size in density-independent units. Pause, resume, visibility and focus are
 * folded into one foreground flag, and the runtime's resume or pause is triggered only when that
 * flag flips. release, takeOverForFallback, an onAdClose callback or finishSurface all end in
 * close, which tears the session down and may remove the root from its parent.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.SurfaceSession;
import com.tapsdk.tapad.internal.runtime.plugin.DefaultViewRenderer;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderActionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;
import com.tapsdk.tapad.internal.runtime.plugin.SurfaceWindowFocus;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

public final class InlineAdSurfaceHost {

    private static final String TAG = "InlineAdSurfaceHost";
    /**
     * Tokens start at 1, so -1 and other non-positive values can mean "no controller"; find
     * rejects them up front.
     */
    private static final AtomicInteger NEXT_TOKEN = new AtomicInteger(1);
    /**
     * Values are weak, so this table alone does not keep a controller alive; the strong reference
     * is the view tag set in register. All access synchronizes on this array.
     */
    private static final SparseArray<WeakReference<Controller>> CONTROLLERS =
            new SparseArray<>();

    private InlineAdSurfaceHost() {
    }

    /**
     * Returns -1 for null input. Every registration first prunes collected entries, so dead slots
     * do not pile up in the table.
     */
    public static int register(FrameLayout root, AdType adType) {
        if (root == null || adType == null) {
            return -1;
        }
        int token = nextToken();
        Controller controller = new Controller(token, root, adType);
        synchronized (CONTROLLERS) {
            pruneLocked();
            CONTROLLERS.put(token, new WeakReference<>(controller));
        }
        // The tag is what keeps the controller reachable for as long as the root lives; close
        // clears it again.
        root.setTag(R.id.tapad_dirichlet_inline_surface_host_tag, controller);
        return token;
    }

    /**
     * False when the token is unknown or collected, or when bind refuses (closed, negative id,
     * already bound, no live session, renderer attach failed).
     */
    public static boolean attach(int token, int surfaceId) {
        Controller controller = find(token);
        return controller != null && controller.bind(surfaceId);
    }

    /**
     * The entry is removed before close runs, so later lookups miss it at once. Off the main
     * thread, close is posted to the root's queue because it touches views.
     */
    public static void release(int token) {
        Controller controller = remove(token);
        if (controller == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            controller.close(true, false);
        } else {
            controller.root.post(() -> controller.close(true, false));
        }
    }

    public static void pause(int token) {
        Controller controller = find(token);
        if (controller != null) controller.setOverlayPaused(true);
    }

    public static void resume(int token) {
        Controller controller = find(token);
        if (controller != null) controller.setOverlayPaused(false);
    }

    /**
     * On the main thread this closes without destroying the core instance and keeps the root in
     * place, then returns it to the caller. Returns null for an unknown token or when called off
     * the main thread.
     */
    public static FrameLayout takeOverForFallback(int token) {
        Controller controller = remove(token);
        if (controller == null || Looper.myLooper() != Looper.getMainLooper()) return null;
        controller.close(false, true);
        return controller.root;
    }

    /**
     * If the referent was collected, the stale entry is dropped here.
     */
    private static Controller find(int token) {
        if (token <= 0) return null;
        synchronized (CONTROLLERS) {
            WeakReference<Controller> ref = CONTROLLERS.get(token);
            Controller controller = ref == null ? null : ref.get();
            if (controller == null) CONTROLLERS.remove(token);
            return controller;
        }
    }

    /**
     * Unlike find, this accepts any token and always deletes the entry. It returns null if the
     * entry was missing or collected.
     */
    private static Controller remove(int token) {
        synchronized (CONTROLLERS) {
            WeakReference<Controller> ref = CONTROLLERS.get(token);
            CONTROLLERS.remove(token);
            return ref == null ? null : ref.get();
        }
    }

    /**
     * Wrap trace: when the counter holds MAX_VALUE, that value is returned. The next call gets
     * MIN_VALUE, which is negative, and leaves MIN_VALUE+1 behind. The CAS resets the counter to 1
     * only if no other thread has moved it, and the loop then retries.
     */
    private static int nextToken() {
        for (;;) {
            int token = NEXT_TOKEN.getAndIncrement();
            if (token > 0) return token;
            // Counter wrapped past Integer.MAX_VALUE; restart at 1.
            NEXT_TOKEN.compareAndSet(token + 1, 1);
        }
    }

    /**
     * The caller must hold the CONTROLLERS lock. The loop walks backwards so that removeAt does
     * not shift indices it has not visited yet.
     */
    private static void pruneLocked() {
        for (int i = CONTROLLERS.size() - 1; i >= 0; i--) {
            WeakReference<Controller> ref = CONTROLLERS.valueAt(i);
            if (ref == null || ref.get() == null) CONTROLLERS.removeAt(i);
        }
    }

    /**
     * Owns one bound surface for one root. All view and state work is meant to run on the main
     * thread; off-thread entry points post to the root.
     */
    public static final class Controller implements SurfaceSession.CallbackHandler,
            View.OnAttachStateChangeListener,
            View.OnLayoutChangeListener,
            ViewTreeObserver.OnWindowFocusChangeListener {

        private final FrameLayout root;
        private final AdType adType;
        private final int token;
        private SurfaceSession session;
        private DefaultViewRenderer renderer;
        /**
         * -1 means unbound. bind accepts a surface only while this is negative, so a controller
         * binds at most once at a time.
         */
        private int surfaceId = -1;
        private int instanceId = -1;
        private boolean overlayPaused;
        private boolean closed;
        /**
         * Last rendered size, used to skip re-rendering when a layout pass leaves the dimensions
         * unchanged.
         */
        private int lastWidth = -1;
        private int lastHeight = -1;
        /**
         * Set on the first render. It gates both the foreground state and whether close destroys
         * the core instance.
         */
        private boolean rendered;
        private SurfaceWindowFocus windowFocus;
        private View providerBoundMedia;
        private boolean providerActionUpdateScheduled;
        private boolean foreground;
        private ProviderActionSlots providerActionSlots;
        private ProviderActionSlots.Listener providerActionSlotsListener;
        private ProviderInteractionViews registeredProviderInteractionViews;
        /**
         * Clearing the flag before rebinding lets a slot change during bindProviderSurface
         * schedule another pass.
         */
        private final Runnable providerActionUpdate = () -> {
            providerActionUpdateScheduled = false;
            bindProviderSurface();
        };

        public Controller(int token,
                          FrameLayout root,
                          AdType adType) {
            this.token = token;
            this.root = root;
            this.adType = adType;
        }

        public boolean bind(int surfaceId) {
            if (closed || surfaceId < 0 || this.surfaceId >= 0) return false;
            DirichletRuntime runtime = DirichletRuntime.getInstance();
            SurfaceSession target = runtime.surfaceSessions().getLive(surfaceId);
            if (target == null || target.module() == null) return false;
            this.session = target;
            this.surfaceId = surfaceId;
            this.instanceId = target.instanceId();
            this.renderer = new DefaultViewRenderer(root.getContext(), root);
            // On failure every field is rolled back, so the controller stays unbound and a later
            // bind can still succeed.
            if (!runtime.attachSurfaceRenderer(surfaceId, renderer)) {
                renderer.destroy();
                renderer = null;
                session = null;
                this.surfaceId = -1;
                instanceId = -1;
                return false;
            }
            runtime.surfaceSessions().registerCallbackHandler(surfaceId, this);
            root.addOnAttachStateChangeListener(this);
            root.addOnLayoutChangeListener(this);
            // An already-attached root will not fire onViewAttachedToWindow, so focus observation
            // must start here.
            if (root.isAttachedToWindow()) observeWindowFocus();
            // Posted rather than run inline so the first render sees the size from the pending
            // layout pass.
            root.post(this::renderIfReady);
            return true;
        }

        @Override
        public void onLayoutChange(View v, int l, int t, int r, int b,
                                   int oldL, int oldT, int oldR, int oldB) {
            // Only size changes re-render. For example, a move from (0,0,100,50) to (10,0,110,50)
            // keeps width 100 and height 50, so it only rechecks foreground.
            if (r - l != oldR - oldL || b - t != oldB - oldT) {
                root.post(this::renderIfReady);
            } else {
                dispatchForeground();
            }
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            observeWindowFocus();
            root.post(this::renderIfReady);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            dispatchForeground();
        }

        @Override
        public void onSurfaceCallback(String callbackName, String payload) {
            // Order matters: the web-view actuator gets first claim on a callback name, then the
            // provider-ready and fatal signals, and finally onAdClose.
            if (closed) return;
            if (InternalWebViewCallbackActuator.handles(callbackName)) {
                InternalWebViewCallbackActuator.open(root.getContext(),
                        payload, adType, instanceId, surfaceId);
                return;
            }
            if ("onProviderSplashSurfaceReady".equals(callbackName)) {
                bindProviderSurface();
                return;
            }
            if ("onCoreRuntimeFatal".equals(callbackName)
                    && session != null
                    && session.adImpl() instanceof SplashProviderHost) {
                ((SplashProviderHost) session.adImpl()).onSplashCoreUnavailable();
                return;
            }
            if ("onAdClose".equals(callbackName)) {
                // Posted so the close, which removes views, does not run inside the callback
                // dispatch.
                root.post(() -> close(true, false));
            }
        }

        @Override
        public void finishSurface() {
            // Closes without destroying the core instance and removes the root.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                close(false, false);
            } else {
                root.post(() -> close(false, false));
            }
        }

        @Override
        public boolean isSurfaceGone() {
            return closed;
        }

        /**
         * No-op when closed or when the state is unchanged; otherwise it may flip foreground and
         * trigger resume or pause.
         */
        public void setOverlayPaused(boolean paused) {
            Runnable update = () -> {
                if (closed || overlayPaused == paused) return;
                overlayPaused = paused;
                dispatchForeground();
            };
            if (Looper.myLooper() == Looper.getMainLooper()) {
                update.run();
            } else {
                root.post(update);
            }
        }

        public void close(boolean destroyCoreInstance, boolean keepHostView) {
            // Setting closed first makes close idempotent and makes callbacks that arrive during
            // teardown return early.
            if (closed) return;
            closed = true;
            // Covers closes that reach here directly through onAdClose or finishSurface, not
            // through the static entry points.
            InlineAdSurfaceHost.remove(token);
            stopObservingWindowFocus();
            root.removeOnAttachStateChangeListener(this);
            root.removeOnLayoutChangeListener(this);
            stopObservingProviderActionSlots();
            DefaultViewRenderer rendererToDestroy = renderer;
            renderer = null;
            providerBoundMedia = null;
            if (surfaceId >= 0) {
                DirichletRuntime runtime = DirichletRuntime.getInstance();
                // The core instance is destroyed only if something was actually rendered and the
                // runtime still reports it live.
                if (destroyCoreInstance && rendered && runtime.isInstanceLive(instanceId)) {
                    runtime.triggerDestroy(instanceId, surfaceId);
                }
                runtime.surfaceSessions().unregisterCallbackHandler(surfaceId, this);
                if (rendererToDestroy != null) {
                    // The renderer is detached from the runtime before it is destroyed further
                    // down.
                    runtime.detachSurfaceRenderer(surfaceId, rendererToDestroy);
                }
                runtime.destroySurfaceSessionFromActivity(surfaceId);
            }
            if (rendererToDestroy != null) rendererToDestroy.destroy();
            // Without a ViewGroup parent the root cannot be removed, so its children are cleared
            // instead.
            if (!keepHostView) {
                ViewParent parent = root.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(root);
                } else {
                    root.removeAllViews();
                }
            }
            // Drops the strong reference, so the weakly held controller becomes collectable.
            root.setTag(R.id.tapad_dirichlet_inline_surface_host_tag, null);
            session = null;
            surfaceId = -1;
            instanceId = -1;
        }

        private void renderIfReady() {
            // Each early exit still updates foreground, so a detach, hidden window, lost focus or
            // zero size pauses the instance.
            if (closed || session == null || renderer == null) {
                dispatchForeground();
                return;
            }
            if (!root.isAttachedToWindow() || root.getWindowVisibility() != View.VISIBLE
                    || windowFocus == null || !windowFocus.hasFocus()) {
                dispatchForeground();
                return;
            }
            int width = root.getWidth();
            int height = root.getHeight();
            if (width <= 0 || height <= 0) {
                dispatchForeground();
                return;
            }
            // On the first render rendered is still false here, so this call leaves foreground
            // off; the call after callVoid then resumes the instance.
            dispatchForeground();
            if (rendered && width == lastWidth && height == lastHeight) return;
            lastWidth = width;
            lastHeight = height;
            rendered = true;
            // Converts pixels to dp; for example 1080x600 px at density 3 becomes 360x200. A
            // non-positive density falls back to 1.
            float density = root.getResources().getDisplayMetrics().density;
            if (density <= 0f) density = 1f;
            String wasmFn = session.wasmFunction();
            // A missing or empty function name falls back to the splash render entry point.
            if (wasmFn == null || wasmFn.length() == 0) wasmFn = "ad_render_splash";
            session.module().callVoid(wasmFn, instanceId, surfaceId,
                    width / density, height / density);
            dispatchForeground();
        }

        private void bindProviderSurface() {
            // Only provider-backed splash sessions take part; a closed controller has no session
            // and exits here.
            if (session == null || !(session.adImpl() instanceof SplashProviderHost)) return;
            SplashProviderHost provider = (SplashProviderHost) session.adImpl();
            View media = renderer.findViewByDebugKey("splash.role.media");
            if (media == null) {
                provider.onSplashSurfaceBindFailed("Splash media slot is unavailable");
                return;
            }
            ProviderInteractionViews interactionViews =
                    renderer.getProviderActionSlots().snapshot(root);
            for (View interactionView : interactionViews.allViews()) {
                ProviderInteractionOwnership.transfer(interactionView);
            }
            try {
                // The full bind happens once per media view. Later passes only push interaction
                // views, and only when they differ from the registered set and the provider
                // accepts the update.
                if (providerBoundMedia != media) {
                    provider.bindSplashSurface(root.getContext(),
                            root, media,
                            interactionViews,
                            renderer.getProviderAttributionSlots());
                    providerBoundMedia = media;
                    registeredProviderInteractionViews = interactionViews;
                    observeProviderActionSlots(renderer.getProviderActionSlots());
                } else if (!interactionViews.sameViews(registeredProviderInteractionViews)
                        && provider.updateSplashInteractionViews(interactionViews)) {
                    registeredProviderInteractionViews = interactionViews;
                }
            } catch (Throwable error) {
                provider.onSplashSurfaceBindFailed(
                        error.getMessage() == null ? error.getClass().getSimpleName()
                                : error.getMessage());
            }
        }

        private void observeProviderActionSlots(ProviderActionSlots slots) {
            // Re-observing the same slots is a no-op, so repeated binds do not stack listeners.
            if (providerActionSlots == slots && providerActionSlotsListener != null) return;
            stopObservingProviderActionSlots();
            providerActionSlots = slots;
            providerActionSlotsListener = changedSlotIds -> scheduleProviderActionUpdate();
            slots.addListener(providerActionSlotsListener);
        }

        private void scheduleProviderActionUpdate() {
            // Coalesces bursts: several slot changes before the posted runnable runs produce one
            // bindProviderSurface.
            if (closed || providerActionUpdateScheduled) return;
            providerActionUpdateScheduled = true;
            root.post(providerActionUpdate);
        }

        private void stopObservingProviderActionSlots() {
            // Drops any pending update so it cannot run after teardown.
            root.removeCallbacks(providerActionUpdate);
            providerActionUpdateScheduled = false;
            if (providerActionSlots != null && providerActionSlotsListener != null) {
                providerActionSlots.removeListener(providerActionSlotsListener);
            }
            providerActionSlots = null;
            providerActionSlotsListener = null;
            registeredProviderInteractionViews = null;
        }

        private void observeWindowFocus() {
            // Only one focus observer exists at a time; close releases it.
            if (windowFocus != null) return;
            windowFocus = new SurfaceWindowFocus(root, this::onWindowFocusChanged);
        }

        private void stopObservingWindowFocus() {
            if (windowFocus != null) windowFocus.close();
            windowFocus = null;
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            dispatchForeground();
            // The render is posted, so it runs once the window is actually focused.
            if (hasFocus) root.post(this::renderIfReady);
        }

        private void dispatchForeground() {
            // Foreground requires an open, unpaused, rendered surface in a visible, attached,
            // focused window.
            boolean next = !closed && !overlayPaused && rendered && root.isAttachedToWindow()
                    && root.getWindowVisibility() == View.VISIBLE && windowFocus != null
                    && windowFocus.hasFocus();
            // Only transitions are sent, and only while both ids are bound, so the runtime never
            // sees duplicate resume or pause calls.
            if (next == foreground || instanceId < 0 || surfaceId < 0) return;
            foreground = next;
            DirichletRuntime runtime = DirichletRuntime.getInstance();
            if (next) {
                runtime.triggerResume(instanceId, surfaceId);
            } else {
                runtime.triggerPause(instanceId, surfaceId);
            }
        }
    }
}
