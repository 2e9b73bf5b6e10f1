/*
 * Binds the profile header row: the name text, a rounded background image loaded by Picasso with a
 * colour overlay added once the bitmap arrives, and a circular avatar. bind reads everything from
 * the UserProfileState the item was built with, and it acts only on a HeaderViewHolder. The
 * background goes through a Target whose callbacks set each image state on the view in turn:
 * placeholder, then bitmap or error drawable.
 */
package com.taptap.sdk.profile.support.internal.adapter.items

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.taptap.sdk.common.utils.ColorUtils
import com.taptap.sdk.common.utils.addGradientOverlay
import com.taptap.sdk.components.support.widgets.RoundedImageView
import com.taptap.sdk.kit.internal.extensions.applyCircleOutline
import com.taptap.sdk.profile.support.R
import com.taptap.sdk.profile.support.internal.adapter.CustomViewHolder
import com.taptap.sdk.profile.support.internal.adapter.HeaderViewHolder
import com.taptap.sdk.profile.support.internal.ui.UserProfileFragment
import com.taptap.sdk.profile.support.internal.ui.UserProfileState

internal data class HeaderItem(
    private val state: UserProfileState,
    private val fragment: UserProfileFragment,
) : UserProfileItem {

    override fun bind(holder: CustomViewHolder) {
        // Any other holder type returns here, so a mismatched view type leaves the row untouched.
        if (holder !is HeaderViewHolder) return

        val profileHeaderView = holder.itemView
        // 获取背景图片引用
        val profileBgView = profileHeaderView
            .findViewById<RoundedImageView>(R.id.item_user_profile_header_background)


        val usernameView = profileHeaderView
            .findViewById<TextView>(R.id.item_user_profile_header_username)
        val avatarView = profileHeaderView.
            findViewById<ImageView>(R.id.item_user_profile_header_avatar_iv)

        // With ?. a layout lacking the username id just skips the text.
        usernameView?.text = getUsernameText(state)

        // 设置圆角
        profileBgView.setCornerType(2)

        // The background loads through a Target so the gradient can be added after the bitmap is
        // set, not only on a plain ImageView. Picasso holds a Target weakly, so the view's tag
        // keeps it alive.
        Picasso.with(profileHeaderView.context)
            .load(state.backgroundUrl)
            .placeholder(R.drawable.ic_placeholder_user_profile_header)
            .into(object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    // The signature allows a null bitmap, and it is passed to the view unchanged.
                    profileBgView.setImageBitmap(bitmap)

                    // 在图片加载完成后添加渐变
                    profileBgView.post {
                        // An empty colour string skips the overlay, leaving only the bitmap.
                        if (state.backgroundAveColor.isNotEmpty()) {
                            try {
                                // 只在有有效背景色值时尝试添加渐变
                                val color = state.backgroundAveColor.removePrefix("0x")
                                val colorInt = ColorUtils.parseColor(color)
                                profileBgView.addGradientOverlay(colorInt)
                            } catch (e: Exception) {
                                // Any parse or overlay exception is logged and swallowed, so the
                                // row keeps showing the loaded bitmap.
                                Log.e("UserProfileItem", "添加渐变蒙层失败: ${e.message}")
                            }
                        }
                    }
                }

                override fun onBitmapFailed(errorDrawable: Drawable?) {
                    profileBgView.setImageDrawable(errorDrawable)
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                    // This is the drawable given to .placeholder above, shown while the load runs.
                    profileBgView.setImageDrawable(placeHolderDrawable)
                }
            }.also { profileBgView.tag = it })

        // The outline is applied before the load, so the avatar is clipped to a circle as soon as
        // it appears.
        applyCircleOutline(avatarView)
        Picasso.with(profileHeaderView.context).load(state.avatarUrl).into(avatarView)
    }

    override fun getViewType() = 1

    private fun getUsernameText(state: UserProfileState): String {
        // Either flag alone is enough to replace the nickname with the fixed closed-account text.
        return if (state.isDeleted || state.isDeactivated) {
            "该账号已注销"
        } else {
            state.nickname
        }
    }

}
