// Stand-in for the SDK kit module's view and screen helpers (the real SDK is not served).
package com.taptap.sdk.kit.internal.extensions

import android.content.res.Configuration
import android.graphics.Outline
import android.os.SystemClock
import android.util.TypedValue
import android.view.View
import android.view.ViewOutlineProvider
import com.taptap.sdk.kit.internal.TapTapKit

/** Whether the app's current orientation is landscape. */
fun isLandscape(): Boolean =
    TapTapKit.getContext().resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

/** This many dp in pixels. */
fun Float.toPx(): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, TapTapKit.getContext().resources.displayMetrics).toInt()

/** A click listener that drops taps coming within 500 ms of the last one it took. */
fun View.setDebounceClickListener(block: (View) -> Unit) {
    var last = 0L
    setOnClickListener {
        val now = SystemClock.uptimeMillis()
        if (last == 0L || now - last >= 500) {
            last = now
            block(it)
        }
    }
}

fun getColorRes(id: Int): Int = TapTapKit.getContext().getColor(id)

/** Clips the view to the oval of its bounds. */
fun applyCircleOutline(view: View?) {
    view ?: return
    view.outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) = outline.setOval(0, 0, view.width, view.height)
    }
    view.clipToOutline = true
}
