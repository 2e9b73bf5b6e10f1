// Stand-in for the SDK initializer module's region (the real SDK is not served).
package com.taptap.sdk.initializer.api.model;

public enum RegionType {
    CN,
    GLOBAL
}
