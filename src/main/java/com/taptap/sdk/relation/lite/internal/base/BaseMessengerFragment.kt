/*
 * Gives relation pages shared layout inflation, a main-thread coroutine scope and page tracking.
 * onResume stores the start time and reports a page view. onPause reports how long the page was
 * shown. Entries in trackCtxMap go out with both reports.
 */
package com.taptap.sdk.relation.lite.internal.base

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.taptap.sdk.kit.internal.time.TapTime
import com.taptap.sdk.relation.lite.internal.RelationLiteTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * A page of the relation screens: inflates layoutRes and reports page view and page time.
 */
abstract class BaseMessengerFragment : Fragment() {
    abstract val layoutRes: Int
    abstract val trackPage: String
    protected val trackCtxMap: MutableMap<String, String> = mutableMapOf()

    /** Main thread; cancelled in onDestroyView. */
    protected val lifecycleScope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /** True until the page is paused for the first time. */
    protected var isFirstShown = true
        private set
    /**
     * Reset on each resume, so a pause reports only the latest visible stretch. For example, a
     * resume at 10000 ms and a pause at 13500 ms report 3500.
     */
    private var pageViewTimestamp = 0L

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(layoutRes, container, false)

    override fun onResume() {
        super.onResume()
        pageViewTimestamp = TapTime.currentTimeInMillis
        RelationLiteTracker.pageView(trackPage, trackCtxMap)
    }

    override fun onPause() {
        super.onPause()
        isFirstShown = false
        RelationLiteTracker.pageTime(trackPage, TapTime.currentTimeInMillis - pageViewTimestamp, trackCtxMap)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling ends every coroutine the page launched, and the scope stays cancelled, so
        // later launches on it do not run.
        lifecycleScope.cancel()
    }
}
