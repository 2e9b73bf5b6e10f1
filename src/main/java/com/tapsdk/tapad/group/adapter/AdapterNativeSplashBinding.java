/*
 * Wraps the host container of a native splash ad for provider adapters. It holds immutable copies
 * of the click, creative and direct-download views, plus optional logo layout params. Unlike the
 * full-screen binding, attribution is not bound at construction. installProviderContainer first
 * mounts the provider's container inside the host, and only then, if a slot set was given, creates
 * the attribution binding over it. Until that call, and whenever no slot set exists, the attach
 * and apply methods return false. Logo loads are recorded, and release() suppresses their
 * callbacks and drops the binding.
 */
package com.tapsdk.tapad.group.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;
import com.tapsdk.tapad.internal.runtime.image.i;
import com.tapsdk.tapad.internal.runtime.image.j;
import com.tapsdk.tapad.internal.runtime.image.k;
import com.tapsdk.tapad.internal.runtime.image.l;
import com.tapsdk.tapad.internal.runtime.image.n;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.t;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stable native splash host surface exposed to provider adapters.
 */
public final class AdapterNativeSplashBinding {
    private final FrameLayout hostContainer;
    private final List<View> clickViews;
    private final List<View> creativeViews;
    private final List<View> directDownloadViews;
    private final FrameLayout.LayoutParams adLogoLayoutParams;
    /**
     * Null when built through the public constructor, which disables attribution binding entirely.
     * Both factories supply a non-null set.
     */
    private final ProviderAttributionSlots attributionSlots;
    private final List<k> attributionRequests = new ArrayList<>();
    /**
     * Null until installProviderContainer runs with slots present, and set back to null by
     * release() or by a reinstall. Every use checks for null.
     */
    private t attributionBinding;
    private boolean released;

    /**
     * The public constructor has no direct-download views and no slot set, so a provider container
     * can be installed but the attribution calls return false.
     */
    public AdapterNativeSplashBinding(@NonNull FrameLayout hostContainer,
                                      @Nullable List<View> clickViews,
                                      @Nullable List<View> creativeViews,
                                      @Nullable FrameLayout.LayoutParams adLogoLayoutParams) {
        this(hostContainer, clickViews, creativeViews, Collections.<View>emptyList(), adLogoLayoutParams, null);
    }

    private AdapterNativeSplashBinding(@NonNull FrameLayout hostContainer,
                                       @Nullable List<View> clickViews,
                                       @Nullable List<View> creativeViews,
                                       @Nullable List<View> directDownloadViews,
                                       @Nullable FrameLayout.LayoutParams adLogoLayoutParams,
                                       @Nullable ProviderAttributionSlots attributionSlots) {
        // Checked at runtime because the @NonNull annotation is not enforced.
        if (hostContainer == null) {
            throw new IllegalArgumentException("missing Splash host container");
        }
        this.hostContainer = hostContainer;
        this.clickViews = immutableViews(clickViews);
        this.creativeViews = immutableViews(creativeViews);
        this.directDownloadViews = immutableViews(directDownloadViews);
        this.adLogoLayoutParams = adLogoLayoutParams;
        this.attributionSlots = attributionSlots;
    }

    @NonNull
    public static AdapterNativeSplashBinding withDynamicAttributionSlots(@NonNull FrameLayout hostContainer,
                                                                         @Nullable List<View> clickViews,
                                                                         @Nullable List<View> creativeViews,
                                                                         @Nullable FrameLayout.LayoutParams adLogoLayoutParams,
                                                                         @Nullable ProviderAttributionSlots attributionSlots) {
        // Delegates to the overload below with an empty direct-download list.
        return withDynamicAttributionSlots(hostContainer, clickViews, creativeViews,
                Collections.<View>emptyList(), adLogoLayoutParams, attributionSlots);
    }

    @NonNull
    public static AdapterNativeSplashBinding withDynamicAttributionSlots(@NonNull FrameLayout hostContainer,
                                                                         @Nullable List<View> clickViews,
                                                                         @Nullable List<View> creativeViews,
                                                                         @Nullable List<View> directDownloadViews,
                                                                         @Nullable FrameLayout.LayoutParams adLogoLayoutParams,
                                                                         @Nullable ProviderAttributionSlots attributionSlots) {
        // A null slot set is replaced with an empty one, so a binding will be created once the
        // provider container is installed.
        return new AdapterNativeSplashBinding(hostContainer, clickViews, creativeViews, directDownloadViews,
                adLogoLayoutParams,
                attributionSlots == null ? new ProviderAttributionSlots() : attributionSlots);
    }

    /**
     * Mounts the provider container inside the host (moving the host's current children into it)
     * and rebinds attribution to it when attribution slots are set.
     */
    public void installProviderContainer(@NonNull FrameLayout providerContainer) {
        if (providerContainer == null) {
            throw new IllegalArgumentException("missing provider Splash container");
        }
        // Tears down any previous binding first, so installing again binds only to the newest
        // container.
        if (attributionBinding != null) {
            attributionBinding.a();
            attributionBinding = null;
        }
        // A DirichletAdNativeContainer performs the swap itself; any other host has its children
        // moved by hand.
        if (hostContainer instanceof DirichletAdNativeContainer) {
            ((DirichletAdNativeContainer) hostContainer).replaceProviderContainer(providerContainer);
        } else {
            // The children are copied into a list first, because removing them from the host while
            // indexing would shift the remaining indices.
            List<View> existingChildren = new ArrayList<>();
            for (int i = 0; i < hostContainer.getChildCount(); i++) {
                existingChildren.add(hostContainer.getChildAt(i));
            }
            for (View child : existingChildren) {
                // Each child is detached first because addView throws for a view that already has
                // a parent.
                if (child.getParent() instanceof ViewGroup) {
                    ((ViewGroup) child.getParent()).removeView(child);
                }
                providerContainer.addView(child);
            }
            // After this, the host holds only the provider container, sized to fill it.
            hostContainer.removeAllViews();
            hostContainer.addView(providerContainer, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        if (attributionSlots != null) {
            // The binding is built over the provider container, not the host, and reuses the same
            // slot set across reinstalls.
            attributionBinding = new t(providerContainer, attributionSlots);
        }
    }

    @NonNull
    public FrameLayout getHostContainer() {
        return hostContainer;
    }

    @NonNull
    public List<View> getClickViews() {
        return clickViews;
    }

    @NonNull
    public List<View> getCreativeViews() {
        return creativeViews;
    }

    @NonNull
    public List<View> getDirectDownloadViews() {
        return directDownloadViews;
    }

    @Nullable
    public FrameLayout.LayoutParams getAdLogoLayoutParams() {
        // Returns a new copy on each call, so callers cannot change the stored params. A null
        // value stays null.
        return adLogoLayoutParams == null ? null : new FrameLayout.LayoutParams(adLogoLayoutParams);
    }

    public boolean attachProviderAttributionView(@Nullable FrameLayout.LayoutParams layoutParams) {
        return attributionBinding != null && attributionBinding.a(layoutParams);
    }

    public boolean applyProviderAttributionBitmap(@Nullable Bitmap logo) {
        return attributionBinding != null && attributionBinding.a(logo, false, null, null);
    }

    public boolean applyProviderAttributionBitmap(@Nullable Bitmap logo,
                                                  @Nullable View.OnClickListener clickListener) {
        // Unlike the overload above, this one also returns false once the binding has been
        // released.
        return !released && attributionBinding != null
                && attributionBinding.a(logo, false, null, clickListener);
    }

    public void loadProviderAttributionImage(@Nullable String url,
                                             @NonNull AdapterNativeFullscreenBinding.AttributionImageCallback callback) {
        // Same rules as the full-screen binding: nothing is started after release, or for a null
        // callback or a null or empty URL.
        if (released || callback == null || url == null || url.isEmpty()) {
            return;
        }
        i options = new i();
        options.a = 192;
        options.b = 64;
        attributionRequests.add(n.a(
                hostContainer.getContext(),
                l.a(url),
                new j(options),
                (request, result, error) -> {
                    // The result can arrive after release(), so released is checked again before
                    // the callback is invoked.
                    if (!released) {
                        callback.onResult(result);
                    }
                }
        ));
    }

    public void release() {
        if (released) {
            return;
        }
        // Marked before the requests are visited, so any callback fired during the loop is
        // suppressed.
        released = true;
        for (k request : attributionRequests) {
            request.a();
        }
        attributionRequests.clear();
        // The binding is nulled as well, so later attach and apply calls return false.
        if (attributionBinding != null) {
            attributionBinding.a();
            attributionBinding = null;
        }
    }

    @NonNull
    private static List<View> immutableViews(@Nullable List<View> views) {
        // Copies the list before wrapping it. Null and empty input both give the shared empty
        // list.
        if (views == null || views.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(new ArrayList<>(views));
    }
}
