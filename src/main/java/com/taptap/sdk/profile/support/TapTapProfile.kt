/*
 * Offers a static entry point that passes both IDs to TapProfileInternal, and each ID defaults to
 * an empty string.
 */
package com.taptap.sdk.profile.support

import com.taptap.sdk.profile.support.internal.TapProfileInternal

object TapTapProfile {
    /**
     * Show TapTap profile core implementation.
     */
    @JvmStatic
    fun showProfile(openId: String = "", unionId: String = "") {
        TapProfileInternal.showProfile(openId, unionId)
    }
}
