/*
 * Tracks how long a fragment page is seen and when it is shown. onViewCreated sends the first
 * page_view. onResume, onPause and onHiddenChanged then recompute visibility: a timer starts when
 * the page becomes visible, and a pageTime event is sent when it stops being visible. Sending
 * pageTime clears the exposed flag, so the next return to view sends page_view again with
 * is_resume 1. Both events carry the subclass's trackCtxMap entries.
 */
package com.taptap.sdk.profile.support.internal.base

import android.app.Fragment
import android.os.Bundle
import android.util.Log
import android.view.View
import com.taptap.sdk.profile.internal.track.event.DefaultTrackEvent

/**
 * Profile Fragment 基类
 *
 * 提供页面浏览时长统计和曝光统计功能
 *
 */
abstract class BaseProfileFragment : Fragment() {

    /**
     * 当前页面对应的 trackPage
     * 子类必须实现
     */
    abstract val trackPage: String

    /**
     * 事件上下文信息，子类 Fragment 可向其中 put ctx 数据
     */
    protected val trackCtxMap = mutableMapOf<String, String>()

    /**
     * Start of the current visible span in epoch milliseconds. A value of 0 means no span is open,
     * which stops a second duration report.
     */
    private var pageStartTime = 0L

    /**
     * Limits page_view to once per visible span. It is cleared only after a pageTime event is
     * sent.
     */
    private var hasExposed = false

    var isPageVisible = false
        private set

    /**
     * Stays true until the page is first paused or hidden, and sets is_resume to "0" before that
     * and "1" after.
     */
    private var isFirstShown = true

    /**
     * 是否已经曝光过
     */
    val isPageExposed: Boolean
        get() = hasExposed

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recordPageExposure()
    }

    override fun onResume() {
        super.onResume()
        updateVisibilityState()
    }

    override fun onPause() {
        super.onPause()
        updateVisibilityState()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Log.d(TAG, "onHiddenChanged: hidden = $hidden")
        updateVisibilityState()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Sends pageTime only if a span is still open. After onPause the timer is already 0, so
        // nothing is sent twice.
        reportBrowsingDuration()
    }

    private fun updateVisibilityState() {
        // The page counts as visible only when it is both resumed and not hidden, so a hidden
        // fragment that resumes stays invisible.
        val visible = isResumed && !isHidden
        if (isPageVisible != visible) {
            isPageVisible = visible
            if (visible) {
                startBrowsingTime()
                // The first show is skipped here because onViewCreated has already sent page_view.
                if (!isFirstShown) {
                    // 页面重新可见时再次记录曝光
                    recordPageExposure()
                }
            } else {
                // This runs before isFirstShown is cleared, so the first span reports is_resume
                // "0".
                reportBrowsingDuration()
                isFirstShown = false
            }
        }
    }

    private fun recordPageExposure() {
        if (!hasExposed) {
            hasExposed = true
            // 上报曝光事件
            if (trackPage.isNotEmpty()) {
                DefaultTrackEvent.Builder("page_view")
                    .page(trackPage)
                    .apply {
                        trackCtxMap.forEach { (k, v) -> putCtx(k, v) }
                        putCtx("is_resume", if (isFirstShown) "0" else "1")
                    }
                    .build().submit()
            }

            onPageExposure()
        }
    }

    /**
     * 曝光后的回调
     */
    protected open fun onPageExposure() {

    }

    private fun startBrowsingTime() {
        pageStartTime = System.currentTimeMillis()
    }

    private fun reportBrowsingDuration() {
        if (pageStartTime > 0) {
            // For example, a span started at 1000 and ended at 4000 gives page_duration "3000".
            val duration = System.currentTimeMillis() - pageStartTime
            // 上报浏览时长
            if (trackPage.isNotEmpty()) {
                DefaultTrackEvent.Builder("pageTime")
                    .page(trackPage)
                    .apply {
                        trackCtxMap.forEach { (k, v) -> putCtx(k, v) }
                        putArgs("page_duration", duration.toString())
                        putCtx("is_resume", if (isFirstShown) "0" else "1")
                    }
                    .build().submit()
                // 上报浏览时长后，重置曝光状态
                onResetExposure()
                // The flag is reset only when trackPage is non-empty. With an empty trackPage it
                // stays set, so onPageExposure runs only once.
                hasExposed = false
            }
            // Closing the span here keeps a later onDestroyView from reporting the same time
            // again.
            pageStartTime = 0
        }
    }

    /**
     * 上报浏览时长后，重置曝光状态前的回调
     */
    protected open fun onResetExposure() {

    }

    companion object {
        private const val TAG = "BaseProfileFragment"
    }

}
