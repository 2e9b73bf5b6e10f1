/*
 * Base dialog fragment for the feature's screens. It drops the dialog title, inflates the
 * subclass's layout, and centres the window on a transparent background, sizing it from two
 * overridable values. On every resume it reports a page view for the page name the subclass
 * supplies, and on pause it reports the time spent. It also owns an IO-dispatched coroutine scope
 * that ends with the view.
 */
package com.taptap.sdk.relation.lite.internal.base

import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.view.Gravity
import android.view.Window
import android.view.WindowManager

import com.taptap.sdk.kit.internal.time.TapTime
import com.taptap.sdk.relation.lite.internal.RelationLiteTracker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

internal abstract class BaseMessengerDialogFragment : DialogFragment() {
    /**
     * Runs coroutines on the IO dispatcher, so subclasses must switch to the main thread before
     * touching views. The scope is cancelled in onDestroyView.
     */
    protected val lifecycleScope: CoroutineScope =
        CoroutineScope(Dispatchers.IO + SupervisorJob())
    protected abstract fun getLayoutRes(): Int
    open fun registerObservers() {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A window feature must be requested before the dialog's content is set, which is why it
        // is done as soon as the dialog is created.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(
        inflater: android.view.LayoutInflater?,
        container: android.view.ViewGroup?,
        savedInstanceState: Bundle?
    ): android.view.View? {
        // This platform API passes a nullable inflater; if it is null, no view is created.
        return inflater?.inflate(getLayoutRes(), container, false)
    }

    protected abstract fun getTrackPage(): String

    /**
     * Start of the current visible period in milliseconds. It stays 0 until the first resume,
     * which the pause check relies on.
     */
    protected var pageViewTimestamp: Long = 0
        private set

    override fun onResume() {
        super.onResume()
        pageViewTimestamp = TapTime.currentTimeInMillis
        val page = getTrackPage()
        // An empty page name opts a subclass out of tracking. The timestamp is still recorded
        // first.
        if (page.isEmpty() || isHidden) {
            return
        }
        RelationLiteTracker.pageView(page)
    }

    override fun onPause() {
        super.onPause()
        // 上报 pageTime 事件
        if (pageViewTimestamp > 0) {
            val page = getTrackPage()
            if (page.isNotEmpty() && !isHidden) {
                // Example: resumed at 10000 and paused at 13500 gives a page time of 3500 ms.
                val pageTime = TapTime.currentTimeInMillis - pageViewTimestamp
                RelationLiteTracker.pageTime(page, pageTime)
            }
        }
        // Reset after reporting; the next onResume overwrites it again.
        pageViewTimestamp = TapTime.currentTimeInMillis
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            if (window != null) {
                val params = window.attributes
                window.setGravity(Gravity.CENTER)
                window.setBackgroundDrawableResource(android.R.color.transparent)
                params.apply {
                    // A value above 0 is used as pixels. Zero or less falls back to wrap-content
                    // height and full width.
                    height = if (overrideDialogHeight() > 0) {
                        overrideDialogHeight()
                    } else {
                        WindowManager.LayoutParams.WRAP_CONTENT
                    }
                    width = if (overrideDialogWidth() > 0) {
                        overrideDialogWidth()
                    } else {
                        WindowManager.LayoutParams.MATCH_PARENT
                    }
                }
                window.attributes = params
            }
        }
    }

    /**
     * Subclasses return a pixel width here to replace the default full width.
     */
    open fun overrideDialogWidth(): Int {
        return 0
    }

    open fun overrideDialogHeight(): Int {
        return 0
    }

    override fun onDestroyView() {
        super.onDestroyView()
        lifecycleScope.cancel()
    }
}
