// Stand-in for the SDK components module's rounded image (the real SDK is not served).
package com.taptap.sdk.components.support.widgets

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView

/**
 * An image clipped to a rounded rectangle; corner type 2 rounds only the top corners.
 */
class RoundedImageView(context: Context, attrs: AttributeSet?) :
    ImageView(context, attrs) {
    private var cornerType = 0
    private val radius = 12 * resources.displayMetrics.density

    init {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                val extra = if (cornerType == 2) radius.toInt() else 0
                outline.setRoundRect(0, 0, view.width, view.height + extra, radius)
            }
        }
        clipToOutline = true
    }

    fun setCornerType(type: Int) {
        cornerType = type
        invalidateOutline()
    }
}
