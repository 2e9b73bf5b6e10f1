// Stand-in for the SDK common module's colour helpers (the real SDK is not served).
package com.taptap.sdk.common.utils

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView

object ColorUtils {
    /** RRGGBB or AARRGGBB hex, without '#'; anything else throws IllegalArgumentException. */
    fun parseColor(hex: String): Int = Color.parseColor("#$hex")
}

/** Lays a transparent-to-[color] gradient, top to bottom, over the image. */
fun ImageView.addGradientOverlay(color: Int) {
    foreground = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.TRANSPARENT, color))
}
