package com.taptap.sdk.profile.support.internal.adapter.items

import com.taptap.sdk.profile.support.internal.adapter.CustomViewHolder

/**
 * One row of the profile card; getViewType picks the row's layout in UserProfileAdapter.
 */
interface UserProfileItem {
    fun getViewType(): Int

    fun bind(holder: CustomViewHolder)

    fun onExposure() {}
}
