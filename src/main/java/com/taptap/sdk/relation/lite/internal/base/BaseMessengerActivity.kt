/*
 * Base activity that draws edge to edge behind transparent system bars, keeps its content view
 * padded clear of them, and watches layout changes to detect the soft keyboard. onCreate first
 * switches the window to an immersive layout and reads the status and navigation bar heights from
 * system dimension resources. It then installs a global layout listener that measures the visible
 * frame and reports keyboard height and visibility, and on API 30 and later also pads from window
 * insets. Bar icon colour follows night mode, subclasses can hide or show the bars, and onDestroy
 * cancels the coroutine scope.
 */
package com.taptap.sdk.relation.lite.internal.base

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.WindowInsetsController

import com.taptap.sdk.relation.lite.internal.TapRelationLiteInternal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

internal open class BaseMessengerActivity : Activity() {

    /**
     * Coroutines here run on the main thread. The SupervisorJob keeps one failed child from
     * cancelling the others, and the whole scope is cancelled in onDestroy.
     */
    protected val lifecycleScope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var statusBarHeight = 0
    private var navigationBarHeight = 0
    private var rootView: View? = null
    /**
     * Last computed keyboard height in pixels; 0 while the keyboard is hidden.
     */
    private var keyboardHeight = 0
    protected var isKeyboardVisible = false
    /**
     * Visible-frame height from the first layout pass, kept as the baseline that later frames are
     * compared against; 0 means not yet measured.
     */
    private var rootViewHeight = 0
    private var screenHeight = 0
    private var lastVisibleArea = Rect()
    /**
     * Evaluated on every read, so it follows the current configuration rather than the one at
     * creation.
     */
    protected val isNightMode: Boolean
        get() = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupImmersiveMode()

        rootView = findViewById(android.R.id.content)
        screenHeight = resources.displayMetrics.heightPixels

        // getIdentifier returns 0 when the platform has no such dimension. The height then stays
        // 0, and the layout listener applies no padding for that bar.
        var resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resourceId)
        }

        resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (resourceId > 0) {
            navigationBarHeight = resources.getDimensionPixelSize(resourceId)
        }

        setupKeyboardDetection()

        // On R and above, both the layout listener and this insets listener run; both pad the
        // content view, so the bars are inset once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setupWindowInsetsCallbackForR()
        }
    }

    private fun setupKeyboardDetection() {
        rootView?.viewTreeObserver?.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            private val visibleRect = Rect()

            override fun onGlobalLayout() {
                rootView?.getWindowVisibleDisplayFrame(visibleRect)
                if (rootViewHeight == 0) {
                    rootViewHeight = visibleRect.height()
                }

                // The keyboard counts as shown once the visible area shrinks by more than 15% of the screen
                val heightDiff = rootViewHeight - visibleRect.height()
                // The previous state is kept so that show and hide notifications fire only on a
                // transition, not on every layout pass.
                val wasKeyboardVisible = isKeyboardVisible
                // Example: with screenHeight 2400 the threshold is 360. A baseline of 2300
                // shrinking to 1400 gives heightDiff 900, so the keyboard counts as shown, while a
                // 100 px change does not.
                isKeyboardVisible = heightDiff > screenHeight * 0.15

                if (isKeyboardVisible) {
                    keyboardHeight = heightDiff
                    // Below API 30 the navigation bar height is subtracted and the result clamped
                    // at 0; for example 900 - 130 gives 770. API 30 and later keep the raw
                    // difference.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        keyboardHeight = (keyboardHeight - navigationBarHeight).coerceAtLeast(0)
                    }
                } else {
                    keyboardHeight = 0
                }

                // The first argument is the raw difference while the keyboard is shown and the
                // navigation bar height while hidden. The second is the adjusted keyboard height,
                // 0 when hidden.
                TapRelationLiteInternal.notifyKeyboardHeightChange(
                    if (isKeyboardVisible) heightDiff else navigationBarHeight,
                    keyboardHeight
                )


                if (isKeyboardVisible != wasKeyboardVisible) {
                    if (isKeyboardVisible) {
                        TapRelationLiteInternal.notifyKeyboardShow()
                    } else {
                        TapRelationLiteInternal.notifyKeyboardHidden()
                    }
                }

                // Runs on every layout pass, padding by the visible frame's left edge and the bar
                // heights read in onCreate; right padding is always 0 on this path.
                rootView?.setPadding(
                    visibleRect.left, statusBarHeight, 0, navigationBarHeight
                )
                lastVisibleArea.set(visibleRect)
            }
        })
    }

    private fun setupWindowInsetsCallbackForR() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Insets are read again each time the system dispatches them, so the padding follows
            // bars that change size. The insets are returned as received.
            window.decorView.setOnApplyWindowInsetsListener { _, insets ->
                val navigationBarHeight =
                    insets.getInsets(WindowInsets.Type.navigationBars()).bottom

                val statusBarHeight = insets.getInsets(WindowInsets.Type.statusBars()).top

                // Left and right come from the combined system bars, so a side navigation bar in
                // landscape is cleared as well.
                rootView?.setPadding(
                    insets.getInsets(WindowInsets.Type.systemBars()).left,
                    statusBarHeight,
                    insets.getInsets(WindowInsets.Type.systemBars()).right,
                    navigationBarHeight
                )
                insets
            }
        }
    }

    private fun setupImmersiveMode() {
        try {
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Lets the window draw behind the bars. The padding set by the listeners is what
                // keeps content out from under them.
                window.setDecorFitsSystemWindows(false)

                // Posted to the decor view's queue, so the appearance and bar behaviour are
                // applied after onCreate has returned.
                window.decorView.post {
                    setSystemBarsAppearance()

                    window.insetsController?.let { controller ->
                        controller.systemBarsBehavior =
                            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    }
                }
            } else {
                // The legacy flags lay content out behind both bars. Sticky immersive mode means
                // bars hidden later come back only transiently.
                @Suppress("DEPRECATION") window.decorView.systemUiVisibility =
                    (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

                setLegacySystemBarsAppearance()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setSystemBarsAppearance() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // setSystemBarsAppearance(appearance, mask) changes only the bits in the mask.
                // Night mode passes the inverted flag, clearing the light bit so bar icons turn
                // light; day mode sets it so icons turn dark.
                window.insetsController?.let { insetsController ->
                    if (isNightMode) {
                        insetsController.setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS.inv(),
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        )
                        insetsController.setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS.inv(),
                            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                        )
                    } else {
                        insetsController.setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        )
                        insetsController.setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun setLegacySystemBarsAppearance() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            try {
                if (isNightMode) {
                    // Clears both light flags in night mode and sets them otherwise, leaving all
                    // other visibility bits unchanged.
                    window.decorView.systemUiVisibility =
                        window.decorView.systemUiVisibility and (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR).inv()
                } else {
                    window.decorView.systemUiVisibility =
                        window.decorView.systemUiVisibility or (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Lets subclasses hide or show both bars. On API 30 and later this goes through the insets
     * controller; below that, it replaces the whole visibility flag set.
     */
    protected fun showSystemBars(show: Boolean) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.let { insetsController ->
                    if (show) {
                        insetsController.show(WindowInsets.Type.systemBars())
                    } else {
                        insetsController.hide(WindowInsets.Type.systemBars())
                    }
                }
            } else {
                // Because the assignment replaces every flag, each branch repeats the layout flags
                // and, in day mode, the light-bar flags; otherwise those settings would be lost.
                val flags = if (show) {
                    if (isNightMode) {
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    } else {
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    }
                } else {
                    // Hiding adds the hide-navigation and fullscreen flags together with sticky
                    // immersive mode, so a swipe shows the bars only briefly.
                    if (isNightMode) {
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
                    } else {
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    }
                }

                @Suppress("DEPRECATION") window.decorView.systemUiVisibility = flags
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        isKeyboardVisible = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Detaches the insets listener so the decor view no longer calls back into this
            // finished activity.
            window.decorView.setOnApplyWindowInsetsListener(null)
        }
        // Cancels every coroutine started in lifecycleScope; a cancelled scope cannot start new
        // work.
        lifecycleScope.cancel()
    }
}
