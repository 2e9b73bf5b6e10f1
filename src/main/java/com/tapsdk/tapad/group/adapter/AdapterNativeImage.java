/*
 * Immutable image reference holding a URL that is never null (empty when absent), an optional
 * fallback URL, and a width and height stored without checks.
 */
package com.tapsdk.tapad.group.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Minimal native image reference.
 */
public final class AdapterNativeImage {
    private final String url;
    private final String fallbackUrl;
    private final int width;
    private final int height;

    public AdapterNativeImage(@Nullable String url, int width, int height) {
        this(url, width, height, null);
    }

    @NonNull
    public static AdapterNativeImage fromProviderUrl(@Nullable String providerUrl, int width, int height) {
        String normalized = g.a(providerUrl);
        // The raw provider URL is kept as the fallback only when g.a changed it. If it is
        // unchanged or null, there is no fallback.
        String fallback = providerUrl == null || providerUrl.equals(normalized) ? null : providerUrl;
        return new AdapterNativeImage(normalized, width, height, fallback);
    }

    private AdapterNativeImage(@Nullable String url, int width, int height, @Nullable String fallbackUrl) {
        // A null URL becomes the empty string, so getUrl never returns null.
        this.url = url == null ? "" : url;
        this.fallbackUrl = fallbackUrl;
        this.width = width;
        this.height = height;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    @Nullable
    public String getFallbackUrl() {
        return fallbackUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
