/*
 * Carries a splash ad session and turns its show, click, close, time-over and render-failure
 * events into calls on the publisher's listener, each posted through a.p rather than run inline.
 * Three atomic flags make show, click and close fire at most once each. Close and time-over share
 * one flag, so only the first of them emits onAdClose. The shown and failedBeforeShow fields
 * record whether a failure came before the show. That decides whether an auto-splash listener gets
 * onError and whether its close is still reported.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.adapter.AdapterHostedSplashSession;
import com.tapsdk.tapad.group.adapter.AdapterSplashSession;

import java.util.concurrent.atomic.AtomicBoolean;

public class DirichletSplashAdImpl extends a {

    /**
     * Each flag flips from false to true once via compareAndSet, so its callback cannot repeat,
     * even across threads.
     */
    public final AtomicBoolean showOnce = new AtomicBoolean(false);
    public final AtomicBoolean clickOnce = new AtomicBoolean(false);
    /**
     * Shared by onClose and onTimeOver.
     */
    public final AtomicBoolean closeOnce = new AtomicBoolean(false);
    public DirichletSplashAd.AdInteractionListener listener;
    /**
     * Overwritten on each render failure with !shown and read by onClose.
     */
    public boolean failedBeforeShow;
    public boolean shown;

    public DirichletSplashAdImpl(AdapterSplashSession adapterSplashAdSession) {
        super(adapterSplashAdSession);
    }

    public void present(ViewGroup container) {
        // Only hosted sessions can present; any other session type reports a render failure with
        // code -1 and returns.
        if (!(g instanceof AdapterHostedSplashSession)) {
            onRenderFailure(null, -1, "Splash session has no presentation capability");
            return;
        }
        // 从容器的 Context 链中查找宿主 Activity
        Activity activity = null;
        if (container != null) {
            Context context = container.getContext();
            if (context instanceof Activity) {
                activity = (Activity) context;
            } else {
                while (context instanceof ContextWrapper) {
                    Context baseContext = ((ContextWrapper) context).getBaseContext();
                    if (baseContext == context) {
                        break;
                    }
                    if (baseContext instanceof Activity) {
                        activity = (Activity) baseContext;
                        break;
                    }
                    context = baseContext;
                }
            }
        }
        // activity may be null here, when the container is null or its context chain holds no
        // Activity.
        e.a(this, activity);
        ((AdapterHostedSplashSession) g).show(container);
    }

    @Override
    public void onClick(View view) {
        if (clickOnce.compareAndSet(false, true)) {
            super.onClick(view);
            // Copied to a local, so the null check and the posted method reference use the same
            // listener even if it is replaced meanwhile.
            DirichletSplashAd.AdInteractionListener listener = this.listener;
            if (listener != null) {
                a.p.post(listener::onAdClick);
            }
        }
    }

    @Override
    public final void onClose() {
        if (closeOnce.compareAndSet(false, true)) {
            // g() and h() run only on the first close, before the listener is told.
            g();
            h();
            DirichletSplashAd.AdInteractionListener listener = this.listener;
            // Close is suppressed only when the ad failed before showing and the listener is a
            // SplashAutoAdListener, which already received onError. A failure before show with a
            // plain listener still gets onAdClose.
            boolean shouldEmitClose =
                    listener != null
                            && (!failedBeforeShow || !(listener instanceof DirichletAdNative.SplashAutoAdListener));
            if (shouldEmitClose) {
                a.p.post(listener::onAdClose);
            }
        }
    }

    @Override
    public void onShow(View view) {
        if (showOnce.compareAndSet(false, true)) {
            // Set before notifying, so any later render failure counts as after show.
            shown = true;
            super.onShow(view);
            DirichletSplashAd.AdInteractionListener listener = this.listener;
            if (listener != null) {
                a.p.post(listener::onAdShow);
            }
        }
    }

    @Override
    public final void onTimeOver() {
        // Takes the same flag as onClose, so the two together emit onAdClose once. This path does
        // not call g() and h(), and it emits close even after an early failure.
        if (closeOnce.compareAndSet(false, true)) {
            super.onTimeOver();
            DirichletSplashAd.AdInteractionListener listener = this.listener;
            if (listener != null) {
                a.p.post(listener::onAdClose);
            }
        }
    }

    @Override
    public void onRenderFailure(View view, int code, String message) {
        // Recomputed on each failure: a failure before onShow gives true, and one after it gives
        // false.
        failedBeforeShow = !shown;
        super.onRenderFailure(view, code, message);
        // Only auto-splash listeners get onError, and only for failures that happen before show.
        if (failedBeforeShow && listener instanceof DirichletAdNative.SplashAutoAdListener) {
            a.p.post(() -> ((DirichletAdNative.SplashAutoAdListener) listener).onError(code, message));
        }
    }
}
