/*
 * Declares one view holder type for each row kind of the profile card. None adds anything to the
 * shared base, so a holder's class is the only thing that tells the rows apart.
 */
package com.taptap.sdk.profile.support.internal.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Open so the row holders below can extend it; UserProfileItem.bind takes this base type.
 */
open class CustomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

class HeaderViewHolder(itemView: View) : CustomViewHolder(itemView)

class GameDurationViewHolder(itemView: View) : CustomViewHolder(itemView)

class AchievementViewHolder(itemView: View) : CustomViewHolder(itemView)

class LeaderboardViewHolder(itemView: View) : CustomViewHolder(itemView)

class FollowButtonViewHolder(itemView: View) : CustomViewHolder(itemView)

class RelationViewHolder(itemView: View) : CustomViewHolder(itemView)
