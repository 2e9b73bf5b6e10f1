/*
 * Enlarges a view's touch target by installing a TouchDelegate on its parent once layout has run.
 */
package com.taptap.sdk.relation.lite.internal.utils

import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup

object ViewUtils {

    fun View.expandTouchArea(left: Int, top: Int, right: Int, bottom: Int) {
        val parent = (this.parent as? ViewGroup)
        // Posting waits for layout so that getHitRect returns real bounds in parent coordinates. A
        // parent holds one delegate, so a later call for a sibling replaces this one.
        parent?.post {
            val rect = Rect()
            getHitRect(rect)
            rect.left -= left
            rect.top -= top
            rect.right += right
            rect.bottom += bottom
            (this.parent as? View)?.touchDelegate = TouchDelegate(rect, this)
        }
    }
}
