/*
 * Supplies the layout and the button wiring for an unfollow confirmation shown by
 * CommonDialogFragment.
 */
package com.taptap.sdk.profile.support.internal.ui

import android.view.View
import com.taptap.sdk.components.support.dialog.CommonDialogFragment
import com.taptap.sdk.profile.support.R

/**
 * The unfollow confirmation: confirm runs onConfirm, both buttons close the dialog.
 */
class UnfollowDelegate(private val onConfirm: () -> Unit) : CommonDialogFragment.Delegate {
    override val layoutRes: Int
        get() = R.layout.com_taptap_sdk_friends_unfollow_dialog

    override fun onViewCreated(dialog: CommonDialogFragment, view: View) {
        // dismissAllowingStateLoss still closes the dialog after the host's state is saved, where
        // a plain dismiss would throw.
        view.findViewById<View>(R.id.btn_cancel).setOnClickListener { dialog.dismissAllowingStateLoss() }
        view.findViewById<View>(R.id.btn_confirm).setOnClickListener {
            // onConfirm runs before the dialog closes, so the action starts while the dialog is
            // still attached.
            onConfirm()
            dialog.dismissAllowingStateLoss()
        }
    }
}
