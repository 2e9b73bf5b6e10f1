/*
 * Base RecyclerView adapter that holds a replaceable list of profile items and reports each item's
 * exposure once. setData copies the list and calls notifyDataSetChanged. The registered observer
 * turns that call into an exposure() pass only while the adapter is attached. Data set before
 * attaching is therefore reported only when exposure() is called directly or the data changes
 * again.
 */
package com.taptap.sdk.profile.support.internal.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.taptap.sdk.profile.support.internal.adapter.items.UserProfileItem

abstract class CustomAdapter<DATA : UserProfileItem, VH : CustomViewHolder> :
    RecyclerView.Adapter<VH>() {

    private val mutableDataList = mutableListOf<DATA>()
    /**
     * Membership is checked with equals, so for data-class items an equal item passed again
     * through setData counts as already exposed.
     */
    private val exposedList = mutableListOf<DATA>()

    private var bindingRecyclerView: RecyclerView? = null

    // Reports exposure of newly shown items whenever the data set changes.
    private val dataSetObserver: RecyclerView.AdapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        // Only whole-set changes trigger exposure; item-range notifications fall to the observer's
        // empty defaults.
        override fun onChanged() {
            exposure()
        }
    }

    fun setData(data: List<DATA>) {
        mutableDataList.run {
            clear()
            addAll(data)
        }
        notifyDataSetChanged()
    }

    protected val dataList: List<DATA> get() = mutableDataList

    abstract override fun getItemViewType(position: Int): Int

    abstract override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH

    override fun getItemCount(): Int = dataList.size

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        bindingRecyclerView = recyclerView
        registerAdapterDataObserver(dataSetObserver)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        bindingRecyclerView = null
        unregisterAdapterDataObserver(dataSetObserver)
    }

    abstract override fun onBindViewHolder(holder: VH, position: Int)

    // Each item is reported only once until resetExposure() is called.
    fun exposure() {
        mutableDataList.forEach {
            if (!exposedList.contains(it)) {
                it.onExposure()
                exposedList.add(it)
            }
        }
    }

    fun resetExposure() {
        exposedList.clear()
    }
}
