/*
 * Keeps PoolingContainerListener objects in a list and, on onRelease, notifies each one from
 * newest to oldest.
 */
package com.taptap.sdk.androidx.customview.poolingcontainer

import androidx.customview.poolingcontainer.PoolingContainerListener

internal class PoolingContainerListenerHolder {
    private val listeners =
        ArrayList<PoolingContainerListener>()

    fun addListener(listener: PoolingContainerListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: PoolingContainerListener) {
        listeners.remove(listener)
    }

    fun onRelease() {
        // An empty list gives lastIndex -1, so the loop runs zero times.
        for (index in listeners.lastIndex downTo 0) {
            listeners[index].onRelease()
        }
    }
}
