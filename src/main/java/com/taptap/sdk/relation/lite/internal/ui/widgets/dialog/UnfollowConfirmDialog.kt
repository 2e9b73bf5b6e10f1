/*
 * Shows a fixed-width confirmation dialog before unfollowing a user, and reports each step to
 * tracking. newInstance stores the user id and page in the fragment arguments. onViewCreated
 * copies them into fields that the unfollow request and every tracking event read, so the dialog
 * needs to be created through newInstance. Cancel dismisses at once, while confirm keeps the
 * dialog open until the repository reports success.
 */
package com.taptap.sdk.relation.lite.internal.ui.widgets.dialog

import android.os.Bundle
import android.view.View
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.kit.internal.extensions.toPx
import com.taptap.sdk.relation.lite.R
import com.taptap.sdk.relation.lite.internal.RelationLiteRepository
import com.taptap.sdk.relation.lite.internal.base.BaseMessengerDialogFragment
import com.taptap.sdk.relation.lite.internal.model.FriendsFollowItem
import com.taptap.sdk.relation.lite.internal.track.UnfollowDialogCancelBtnClickEvent
import com.taptap.sdk.relation.lite.internal.track.UnfollowDialogConfirmBtnClickEvent
import com.taptap.sdk.relation.lite.internal.track.UnfollowDialogExposeEvent
import com.taptap.sdk.relation.lite.internal.track.UnfollowEvent

internal class UnfollowConfirmDialog : BaseMessengerDialogFragment() {

    override fun getLayoutRes() = R.layout.com_taptap_sdk_friends_unfollow_dialog

    /**
     * Filled from the arguments in onViewCreated. If the key is missing it stays empty, and that
     * empty id is what the repository and tracking then receive.
     */
    private var userId = ""

    private var page = ""

    override fun overrideDialogWidth() = 300f.toPx()

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both keys default to an empty string, so a dialog built without newInstance still runs,
        // but with blank values.
        userId = arguments.getString(KEY_USER_ID, "")
        page = arguments.getString(KEY_PAGE, "")

        view?.findViewById<View>(R.id.btn_cancel)?.setOnClickListener {
            UnfollowDialogCancelBtnClickEvent.Builder()
                .action("click")
                .page(page)
                .objectType("not_follow_dialog_cancel")
                .putExtras("follow_sdk_user_id",userId)
                .build().submit()
            dismissAllowingStateLoss()
        }

        view?.findViewById<View>(R.id.btn_confirm)?.setOnClickListener {
            // The dialog stays open while the request runs, and only onSuccess dismisses it.
            RelationLiteRepository.unfollowUser(userId, object : TapTapCallback<FriendsFollowItem> {
                override fun onSuccess(result: FriendsFollowItem) {
                    // The success event carries the sdkUserId from the returned item, not the id
                    // that was requested.
                    UnfollowEvent.Builder()
                        .action("not_follow")
                        .page(page)
                        .objectType("user")
                        .putExtras("follow_sdk_user_id",result.sdkUserId)
                        .build().submit()
                    dismissAllowingStateLoss()
                }

                // On failure only a toast with the exception message appears, and the dialog
                // remains so the user can confirm again or cancel.
                override fun onFail(exception: TapTapException) {
                    showToast(exception.message)
                }
            })
            // This click event is submitted once the unfollow call has been issued, whatever its
            // outcome, and it uses the requested id.
            UnfollowDialogConfirmBtnClickEvent.Builder()
                .action("click")
                .page(page)
                .objectType("not_follow_dialog_confirm")
                .putExtras("follow_sdk_user_id",userId)
                .build().submit()
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume runs after onViewCreated, so page and userId are already set here. The exposure
        // event is submitted again each time the dialog resumes.
        UnfollowDialogExposeEvent.Builder()
            .action("view")
            .page(page)
            .objectType("not_follow_dialog")
            .putExtras("follow_sdk_user_id",userId)
            .build().submit()
    }

    override fun getTrackPage() = ""

    companion object {

        private const val KEY_USER_ID = "user_follow_dialog_user_id"

        private const val KEY_PAGE = "user_follow_dialog_page"

        /**
         * The fragment framework keeps arguments across recreation, so the id and page survive a
         * configuration change.
         */
        fun newInstance(userId: String, page: String) = UnfollowConfirmDialog().apply {
            arguments = Bundle().apply {
                putString(KEY_USER_ID, userId)
                putString(KEY_PAGE, page)
            }
        }
    }
}
