/*
 * Shows the profile card as a RecyclerView whose rows come from SimpleUserProfileViewModel.
 * onViewCreated sets the model's listener and starts a load with the ids from the arguments. Each
 * state the model publishes goes to show, which rebuilds the whole row list and hands it to the
 * adapter. Rows receive this fragment, and the follow and relation rows also receive the view
 * model. Exposure callbacks from BaseProfileFragment are passed on to the adapter.
 */
package com.taptap.sdk.profile.support.internal.ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taptap.sdk.profile.support.R
import com.taptap.sdk.profile.support.internal.adapter.UserProfileAdapter
import com.taptap.sdk.profile.support.internal.adapter.items.AchievementItem
import com.taptap.sdk.profile.support.internal.adapter.items.FollowButtonItem
import com.taptap.sdk.profile.support.internal.adapter.items.GameDurationItem
import com.taptap.sdk.profile.support.internal.adapter.items.HeaderItem
import com.taptap.sdk.profile.support.internal.adapter.items.RelationItem
import com.taptap.sdk.profile.support.internal.adapter.items.UserProfileItem
import com.taptap.sdk.profile.support.internal.base.BaseProfileFragment
import com.taptap.sdk.profile.support.internal.viewmodel.SimpleUserProfileViewModel

/**
 * The profile card: a list of rows rebuilt from each new state of the view model.
 */
class UserProfileFragment : BaseProfileFragment() {
    override val trackPage = "user_card"
    private val adapter = UserProfileAdapter()
    /**
     * Created with the fragment, so a recreated fragment gets a new model and loads again.
     */
    private val viewModel = SimpleUserProfileViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            // FrameLayout params with WRAP_CONTENT height and CENTER gravity keep the card in the
            // middle of the content view instead of filling the screen.
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER)
            setBackgroundResource(R.drawable.bg_relation_lite_card)
            layoutManager = LinearLayoutManager(inflater.context)
            // The labelled this is needed because inside apply a bare adapter would name the
            // RecyclerView's own property.
            adapter = this@UserProfileFragment.adapter
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener is set before load so the first state is not missed; the model posts every
        // state to the main thread.
        viewModel.listener = { show(it) }
        viewModel.load(arguments?.getString(KEY_OPEN_ID) ?: "", arguments?.getString(KEY_UNION_ID) ?: "")
    }

    private fun show(state: UserProfileState) {
        // The tracking context is rewritten on each state, so later page reports carry the latest
        // user. Following gives has_follow_btn "0", and not following gives "1".
        trackCtxMap["card_sdk_user_id"] = state.sdkUserId
        trackCtxMap["has_follow_btn"] = if (state.isFollowing) "0" else "1"
        // A deleted or deactivated user gets only the header and follow rows, even when game time
        // or achievements exist.
        val active = !state.isDeleted && !state.isDeactivated
        val items = mutableListOf<UserProfileItem>(HeaderItem(state, this))
        if (active && state.gameTime.isNotEmpty()) items += GameDurationItem(state.gameTime, this)
        if (active && state.achievementText.isNotEmpty()) items += AchievementItem(state.hasPlatinum, state.achievementText, this)
        items += FollowButtonItem(state, viewModel, this)
        // The relation row needs a mutual follow on someone else's card. For example, isFollowing
        // true with followedBy false leaves it out, as does isSelf true.
        if (active && !state.isSelf && state.isFollowing && state.followedBy) items += RelationItem(state, viewModel, this)
        // The whole list is replaced on each state, so a follow change rebuilds every row.
        adapter.setData(items)
    }

    fun hide() {
        // activity is null once the fragment is detached, and then nothing happens.
        activity?.finish()
    }

    override fun onPageExposure() = adapter.exposure()

    override fun onResetExposure() = adapter.resetExposure()

    companion object {
        const val KEY_OPEN_ID = "KEY_OPEN_ID"
        const val KEY_UNION_ID = "KEY_UNION_ID"

        // The ids travel in arguments so they survive recreation; onViewCreated reads them back
        // and turns null into "".
        fun newInstance(openId: String, unionId: String) = UserProfileFragment().apply {
            arguments = Bundle().apply {
                putString(KEY_OPEN_ID, openId)
                putString(KEY_UNION_ID, unionId)
            }
        }
    }
}
