/*
 * Wraps the host surface of a full-screen native ad for provider adapters. It holds a root
 * FrameLayout, a media slot, immutable copies of the click, creative and direct-download view
 * lists, and an attribution binding built over the root from a ProviderAttributionSlots set. The
 * public constructors and both withDynamicAttributionSlots factories go through one private
 * constructor, which rejects a null root or media slot. Attribution calls are delegated to
 * attributionBinding. Logo images are loaded asynchronously and handed to the caller only while
 * the binding is not released. release() can be called more than once; after the first call, new
 * loads are ignored and pending callbacks are suppressed.
 */
package com.tapsdk.tapad.group.adapter;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapsdk.tapad.R;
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
 * Stable native full-screen host surface exposed to provider adapters.
 */
public final class AdapterNativeFullscreenBinding {
    /**
     * Receives the loaded logo bitmap, which may be null. It is never invoked once the owning
     * binding has been released.
     */
    public interface AttributionImageCallback {
        void onResult(@Nullable Bitmap bitmap);
    }

    private final FrameLayout hostRoot;
    private final ViewGroup mediaSlot;
    private final List<View> clickViews;
    private final List<View> creativeViews;
    private final List<View> directDownloadViews;
    /**
     * Holds the handle from each load started by loadProviderAttributionImage, so that release()
     * can call a() on every one and then drop them all.
     */
    private final List<k> attributionRequests = new ArrayList<>();
    private final t attributionBinding;
    /**
     * Set once by release() and never cleared. Both starting an image load and delivering its
     * result check this flag.
     */
    private boolean released;

    /**
     * The click views double as the creative views, there are no direct-download views, and the
     * slot set starts empty.
     */
    public AdapterNativeFullscreenBinding(@NonNull FrameLayout hostRoot,
                                          @NonNull ViewGroup mediaSlot,
                                          @Nullable List<View> clickViews) {
        this(hostRoot, mediaSlot, clickViews, clickViews, Collections.<View>emptyList(),
                new ProviderAttributionSlots());
    }

    /**
     * Registers each given ViewGroup as a fixed attribution slot. A null list still works here
     * because fixedSlots treats it as empty.
     */
    public AdapterNativeFullscreenBinding(@NonNull FrameLayout hostRoot,
                                          @NonNull ViewGroup mediaSlot,
                                          @Nullable List<View> clickViews,
                                          @NonNull List<ViewGroup> fixedAttributionSlots) {
        this(hostRoot, mediaSlot, clickViews, clickViews, Collections.<View>emptyList(),
                fixedSlots(fixedAttributionSlots));
    }

    private AdapterNativeFullscreenBinding(@NonNull FrameLayout hostRoot,
                                           @NonNull ViewGroup mediaSlot,
                                           @Nullable List<View> clickViews,
                                           @Nullable List<View> creativeViews,
                                           @Nullable List<View> directDownloadViews,
                                           @NonNull ProviderAttributionSlots attributionSlots) {
        // Checked at runtime because the @NonNull annotations are not enforced. Both missing-view
        // cases give the same message.
        if (hostRoot == null || mediaSlot == null) {
            throw new IllegalArgumentException("missing native full-screen host surface");
        }
        this.hostRoot = hostRoot;
        this.mediaSlot = mediaSlot;
        this.clickViews = immutableViews(clickViews);
        this.creativeViews = immutableViews(creativeViews);
        this.directDownloadViews = immutableViews(directDownloadViews);
        // Created eagerly over the root, so attribution methods here need no null check, unlike in
        // the splash binding.
        this.attributionBinding = new t(hostRoot, attributionSlots);
    }

    /**
     * Dynamic binding: creativeViews and directDownloadViews are kept separately from clickViews.
     */
    @NonNull
    public static AdapterNativeFullscreenBinding withDynamicAttributionSlots(@NonNull FrameLayout hostRoot,
                                                                             @NonNull ViewGroup mediaSlot,
                                                                             @Nullable List<View> clickViews,
                                                                             @Nullable List<View> creativeViews,
                                                                             @Nullable List<View> directDownloadViews,
                                                                             @Nullable ProviderAttributionSlots attributionSlots) {
        // A null slot set is replaced with an empty one, so the constructor always receives a
        // non-null set.
        return new AdapterNativeFullscreenBinding(hostRoot, mediaSlot,
                clickViews, creativeViews, directDownloadViews,
                attributionSlots == null ? new ProviderAttributionSlots() : attributionSlots);
    }

    @NonNull
    public static AdapterNativeFullscreenBinding withDynamicAttributionSlots(@NonNull FrameLayout hostRoot,
                                                                             @NonNull ViewGroup mediaSlot,
                                                                             @Nullable List<View> clickViews,
                                                                             @Nullable ProviderAttributionSlots attributionSlots) {
        // Mirrors the fixed-slot constructors: the creative views alias the click views and there
        // are no direct-download views.
        return new AdapterNativeFullscreenBinding(hostRoot, mediaSlot,
                clickViews, clickViews, Collections.<View>emptyList(),
                attributionSlots == null ? new ProviderAttributionSlots() : attributionSlots);
    }

    @NonNull
    public FrameLayout getHostRoot() {
        return hostRoot;
    }

    @NonNull
    public ViewGroup getMediaSlot() {
        return mediaSlot;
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

    public boolean attachProviderAttributionView(@Nullable FrameLayout.LayoutParams layoutParams) {
        return attributionBinding.a(layoutParams);
    }

    /**
     * Sizes are in dp (at least 1); the view is placed top-right with a 20dp margin.
     */
    @NonNull
    public FrameLayout.LayoutParams createProviderAttributionLayoutParams(int widthDp, int heightDp) {
        float density = attributionBinding.a.getResources().getDisplayMetrics().density;
        // Each dimension is clamped to at least 1 dp before scaling and to at least 1 px after
        // rounding. For example, widthDp 0 and heightDp 40 at density 2.75 give a 3 px by 110 px
        // view.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.max(1, Math.round(Math.max(1, widthDp) * density)),
                Math.max(1, Math.round(Math.max(1, heightDp) * density)));
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        float margin = 20;
        // The 20 dp margin is converted to pixels separately for top and right, with a minimum of
        // 1. At density 2.75 each margin is 55 px.
        params.topMargin = Math.max(1, Math.round(density * margin));
        params.rightMargin = Math.max(1, Math.round(margin * density));
        return params;
    }

    /**
     * Searches the registered slots if there are any, otherwise the whole host tree, and returns a
     * fresh unmodifiable list of matching logo ImageViews.
     */
    @NonNull
    @Deprecated
    public List<ImageView> getAdLogoViews() {
        List<ImageView> result = new ArrayList<>();
        List<ViewGroup> slots = attributionBinding.b.snapshot();
        if (slots.isEmpty()) {
            collectLegacyLogoViews(hostRoot, result);
        } else {
            for (ViewGroup slot : slots) {
                collectLegacyLogoViews(slot, result);
            }
        }
        return Collections.unmodifiableList(result);
    }

    public void loadProviderAttributionImage(@Nullable String url, @NonNull AttributionImageCallback callback) {
        // Ignores the call after release, or for a null callback or a null or empty URL. Nothing
        // is recorded in those cases.
        if (released || callback == null || url == null || url.isEmpty()) {
            return;
        }
        i options = new i();
        options.a = 192;
        options.b = 64;
        // The returned handle is kept so release() can reach it. The list grows with every
        // accepted load until release.
        attributionRequests.add(n.a(
                hostRoot.getContext(),
                l.a(url),
                new j(options),
                (request, result, error) -> {
                    // Re-checks released because the result can arrive after release(). The error
                    // argument is not passed on to the callback.
                    if (!released) {
                        callback.onResult(result);
                    }
                }
        ));
    }

    /**
     * Passes no click listener, and the other extra arguments are fixed to false and null.
     */
    public boolean applyProviderAttributionBitmap(@Nullable Bitmap logo) {
        return attributionBinding.a(logo, false, null, null);
    }

    public boolean applyProviderAttributionBitmap(@Nullable Bitmap logo, @Nullable View.OnClickListener clickListener) {
        return attributionBinding.a(logo, false, null, clickListener);
    }

    @NonNull
    public List<ViewGroup> getAttributionSlots() {
        // Returns the slot set's snapshot as taken at call time.
        return attributionBinding.b.snapshot();
    }

    public void release() {
        if (released) {
            return;
        }
        // Marked before the requests are visited, so a callback that fires during the loop is
        // already suppressed.
        released = true;
        for (k request : attributionRequests) {
            request.a();
        }
        // Clearing the list drops the handles; a second release() returns early before reaching
        // this line.
        attributionRequests.clear();
        attributionBinding.a();
    }

    /**
     * Registers the slots in list order. A null list gives an empty set.
     */
    @NonNull
    private static ProviderAttributionSlots fixedSlots(@Nullable List<ViewGroup> slots) {
        ProviderAttributionSlots out = new ProviderAttributionSlots();
        if (slots != null) {
            for (ViewGroup slot : slots) {
                out.register(slot);
            }
        }
        return out;
    }

    /**
     * Copies the list before wrapping it, so later changes to the caller's list are not seen. Null
     * and empty input both map to the shared empty list.
     */
    @NonNull
    private static List<View> immutableViews(@Nullable List<View> views) {
        if (views == null || views.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(new ArrayList<>(views));
    }

    /**
     * Walks the tree depth-first in pre-order. An ImageView is added when its debug tag is a
     * String ending in one of the four suffixes below, and each ViewGroup's children are visited
     * in index order. For example, the key "x.ad_tag.logo" matches, while "ad_tag.logo.x" does
     * not.
     */
    private static void collectLegacyLogoViews(@Nullable View root, @NonNull List<ImageView> out) {
        if (root == null) {
            return;
        }
        Object tag = root.getTag(R.id.tapad_dirichlet_debug_key_tag);
        if (root instanceof ImageView && tag instanceof String) {
            String key = (String) tag;
            if (key.endsWith(".ad_badge.icon") || key.endsWith(".ad_badge.logo")
                    || key.endsWith(".ad_tag.icon") || key.endsWith(".ad_tag.logo")) {
                out.add((ImageView) root);
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectLegacyLogoViews(group.getChildAt(i), out);
            }
        }
    }
}
