/*
 * Shows a full-screen, transparent, dialog-style activity that hosts either a user profile page or
 * the invite list as a fragment in a single container. onCreate sets window flags before
 * super.onCreate, hides the system bars, inflates the layout and narrows the container. It then
 * installs inset listeners and chooses the fragment from the intent extras. The container height
 * is recomputed as screen height minus the status bar, plus the navigation bar when it is visible,
 * whenever insets change or the window gains focus. A coroutine collects a tips flag from
 * RelationLiteDataStore and shows a one-time tip overlay, which KVUtil records as dismissed.
 */
package com.taptap.sdk.relation.lite.internal

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.isLandscape
import com.taptap.sdk.kit.internal.extensions.toPx
import com.taptap.sdk.kit.internal.extensions.visible
import com.taptap.sdk.kit.internal.utils.KVUtil
import com.taptap.sdk.kit.internal.utils.getScreenHeight
import com.taptap.sdk.relation.lite.R
import com.taptap.sdk.relation.lite.internal.base.BaseMessengerActivity
import com.taptap.sdk.relation.lite.internal.base.BaseMessengerFragment
import com.taptap.sdk.relation.lite.internal.datastore.RelationLiteDataStore
import com.taptap.sdk.relation.lite.internal.ui.landscape.invitelist.LandscapeInviteListFragment
import com.taptap.sdk.relation.lite.internal.ui.user.RelationLiteUserProfileLandscapeFragment
import com.taptap.sdk.relation.lite.internal.ui.user.RelationLiteUserProfilePortraitFragment
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

internal class RelationDialogActivity : BaseMessengerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        
        // 必须在 super.onCreate 之前设置窗口属性
        applyFullscreenBeforeCreate()
        super.onCreate(savedInstanceState)
        
        // 设置全屏
        setupFullScreen()
        
        // The layout must be inflated before adjustLayoutForFullScreen and the fragment
        // transaction run. Before that, findViewById returns null, so each container?.let block
        // would silently do nothing.
        setContentView(R.layout.relation_lite_activity_landscape_dialog)

        // 在 setContentView 之后调整容器布局
        adjustLayoutForFullScreen()
        
        // 添加系统栏变化监听器，用于适配现代手机系统导航条切换
        setupSystemBarChangeListener()
        
        // 根据 Intent 数据决定显示哪个 Fragment
        val targetPageType = intent.extras?.getInt(KEY_TARGET_PAGE, TARGET_PAGE_INVITE_LIST)
        
        // 创建对应的 Fragment
        val targetFragment: BaseMessengerFragment = when (targetPageType) {
            // When the extras are null, targetPageType is null and falls to the else branch. When
            // KEY_TARGET_PAGE is absent, the default of 1 selects the invite list. Both paths show
            // the invite list.
            TARGET_PAGE_USER_PROFILE -> {
                // 显示用户资料主页
                val openId = intent.extras?.getString(KEY_OPEN_ID, "") ?: ""
                val unionId = intent.extras?.getString(KEY_UNION_ID, "") ?: ""
                
                // 根据屏幕方向选择对应的 Fragment
                if (isLandscape()) {
                    // Orientation is read only once here. The profile fragment type is fixed for
                    // this instance, and a later rotation keeps whichever fragment was restored.
                    RelationLiteUserProfileLandscapeFragment.newInstance(openId, unionId)
                } else {
                    RelationLiteUserProfilePortraitFragment.newInstance(openId, unionId)
                }
            }
            TARGET_PAGE_INVITE_LIST -> {
                // 显示邀请列表
                val targetTeamId = intent.extras?.getString(KEY_TEAM_ID, "") ?: ""
                
                // 调整容器大小以适应现代手机系统导航条
                val container = findViewById<FrameLayout>(R.id.landscape_dialog_container)
                // Only the invite list gets a fixed height at creation, which overrides the
                // WRAP_CONTENT set by adjustLayoutForFullScreen. The profile page keeps
                // WRAP_CONTENT until updateContainerHeight runs on focus gain or an inset change.
                container?.let { view ->
                    val layoutParams = view.layoutParams
                    val systemBarHeight = getSystemBarHeight()
                    // Example: a 1080 px screen with a 72 px status bar and a visible 126 px
                    // navigation bar gives 1080 - 198 = 882 px. If the navigation bar is hidden,
                    // the height is 1008 px.
                    layoutParams.height = getScreenHeight(this) - systemBarHeight
                    view.layoutParams = layoutParams
                }
                
                LandscapeInviteListFragment.newInstance(targetTeamId)
            }
            else -> {
                // 默认显示邀请列表
                LandscapeInviteListFragment.newInstance()
            }
        }
        
        // The tag is "invite_list" for every page type. commitAllowingStateLoss does not throw if
        // state was already saved, but the add can then be lost on restore. A recreated activity
        // keeps the page that the framework restores.
        if (savedInstanceState == null) fragmentManager.beginTransaction()
            .add(R.id.landscape_dialog_container, targetFragment, "invite_list")
            .show(targetFragment)
            .commitAllowingStateLoss()
        
        // 监听用户引导状态变化
        registerObservers()
        
    }
    
    /**
     * 在 super.onCreate 之前设置全屏标志
     */
    private fun applyFullscreenBeforeCreate() {
        // 设置窗口全屏标志
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        
        // 设置窗口背景为透明
        window.setBackgroundDrawableResource(android.R.color.transparent)
        
        // 设置系统ui可见性
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // This branch runs only below API 30. On API 30 and above, setupFullScreen hides the
            // bars through WindowInsetsController after super.onCreate.
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
        }
    }
    
    /**
     * Runs once in onCreate and again every time the window regains focus. Bars revealed by a
     * swipe or by a returning dialog are therefore hidden again.
     */
    private fun setupFullScreen() {
        // 设置全屏幕显示
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        
        // 根据 Android 版本选择合适的 API
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ 使用新的 WindowInsetsController API
            window.insetsController?.let { controller ->
                controller.hide(android.view.WindowInsets.Type.statusBars() or android.view.WindowInsets.Type.navigationBars())
                // A swipe from the edge shows the bars only temporarily, so the app does not need
                // to re-hide them for that case.
                controller.systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // Android 10 及以下使用旧的 API
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
        }
    }
    
    /**
     * Margins are cleared only when the params type supports them. The width is fixed to 300f
     * converted through toPx, and the height is reset to WRAP_CONTENT before any page-specific
     * sizing.
     */
    private fun adjustLayoutForFullScreen() {
        // 调整容器布局以适应全屏
        val container = findViewById<FrameLayout>(R.id.landscape_dialog_container)
        container?.let { view ->
            val layoutParams = view.layoutParams
            if (layoutParams is ViewGroup.MarginLayoutParams) {
                layoutParams.topMargin = 0
                layoutParams.bottomMargin = 0
            }
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            layoutParams.width = 300f.toPx()
            view.layoutParams = layoutParams
        }
    }
    
    /**
     * lifecycleScope ties this collection to the activity, so it stops on destroy. collectLatest
     * cancels the handling of an older value when a newer one arrives, so only the latest state is
     * applied to the views.
     */
    private fun registerObservers() {
        // 监听用户引导状态变化
        lifecycleScope.launch {
            // 监听 showUserProfileTips 状态
            RelationLiteDataStore.showUserProfileTips.collectLatest { show ->
                if (show) {
                    showProfileTips()
                } else {
                    // 隐藏引导
                    findViewById<ViewGroup>(R.id.user_profile_tips_container)?.let { container ->
                        findViewById<View>(R.id.user_profile_tips_arrow)?.gone()
                        container.gone()
                    }
                }
            }
        }
    }
    
    /**
     * Each true emission of showUserProfileTips lands here, and the persisted counter decides
     * whether the tip appears.
     */
    private fun showProfileTips() {
        findViewById<ViewGroup>(R.id.user_profile_tips_container)?.let { container ->
            // 检查是否已经显示过引导
            val tipsShown = KVUtil.getInt("KEY_USER_PROFILE_TIPS_SHOWN", 0)
            // Any stored value above 0 means the tip was already dismissed. The default of 0 means
            // it has never been shown, or was shown but never tapped.
            if (tipsShown > 0) {
                findViewById<View>(R.id.user_profile_tips_arrow)?.gone()
                container.gone()
            } else {
                // 显示引导
                findViewById<View>(R.id.user_profile_tips_arrow)?.visible()
                container.visible()
                // Only a tap on the container writes the flag. Until then, every true emission
                // from the data store shows the tip again, even across activity instances.
                container.setOnClickListener {
                    // 隐藏引导
                    findViewById<View>(R.id.user_profile_tips_arrow)?.gone()
                    container.gone()
                    
                    // 记录引导已显示
                    KVUtil.putInt("KEY_USER_PROFILE_TIPS_SHOWN", 1)
                }
            }
        }
    }
    
    /**
     * 设置系统栏变化监听器，适配现代手机系统导航条切换
     */
    private fun setupSystemBarChangeListener() {
        // On API 30 and above, insets dispatch triggers the recalculation, and the insets are
        // returned unchanged. Older versions rely on the system UI visibility listener instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.decorView.setOnApplyWindowInsetsListener { _, insets ->
                // 更新容器高度
                updateContainerHeight()
                insets
            }
        } else {
            window.decorView.setOnSystemUiVisibilityChangeListener {
                updateContainerHeight()
            }
        }
    }
    
    /**
     * 更新容器高度以适应系统导航条
     */
    private fun updateContainerHeight() {
        // Uses the same screen-minus-bars calculation as the invite list branch in onCreate, but
        // applies it to whichever page is shown.
        val container = findViewById<FrameLayout>(R.id.landscape_dialog_container)
        container?.let { view ->
            val layoutParams = view.layoutParams
            val systemBarHeight = getSystemBarHeight()
            layoutParams.height = getScreenHeight(this) - systemBarHeight
            view.layoutParams = layoutParams
        }
    }
    
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus returns after the bars may have been shown by a swipe or another window. Bar
        // hiding and the container height are therefore both refreshed here.
        if (hasFocus) {
            // 重新应用全屏设置
            setupFullScreen()
            // 更新容器高度
            updateContainerHeight()
        }
    }
    
    /**
     * 获取系统栏总高度（状态栏 + 导航条）
     */
    private fun getSystemBarHeight(): Int {
        // Both heights are always read, but the navigation bar height is added only when
        // isNavigationBarVisible reports true.
        val statusBarHeight = getStatusBarHeight()
        val navigationBarHeight = getNavigationBarHeight()
        
        // 检查导航条是否可见
        return if (isNavigationBarVisible()) {
            statusBarHeight + navigationBarHeight
        } else {
            statusBarHeight
        }
    }
    
    /**
     * 获取状态栏高度
     */
    private fun getStatusBarHeight(): Int {
        var result = 0
        // getIdentifier returns 0 when the platform does not define the dimension. The method then
        // returns 0, and the status bar adds nothing to the calculation.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }
    
    /**
     * 获取导航条高度
     */
    private fun getNavigationBarHeight(): Int {
        var result = 0
        // As with the status bar, a missing platform dimension yields 0 here.
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }
    
    /**
     * 检查导航条是否可见
     */
    private fun isNavigationBarVisible(): Boolean {
        val decorView = window.decorView
        
        // On API 30 and above, the result is false whenever the insets controller or
        // rootWindowInsets is null, for example before the decor view is attached. The navigation
        // bar is then treated as hidden.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ 使用新的 API 检查导航条可见性
            window.insetsController?.let { controller ->
                decorView.rootWindowInsets?.isVisible(android.view.WindowInsets.Type.navigationBars()) ?: false
            } ?: false
        } else {
            // Android 10 及以下使用旧的 API 检查导航条可见性
            @Suppress("DEPRECATION")
            (decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
        }
    }
    
    /**
     * These are the intent extra keys and page codes read in onCreate. Any value other than
     * TARGET_PAGE_USER_PROFILE or TARGET_PAGE_INVITE_LIST also shows the invite list.
     */
    companion object {
        // Intent 数据键值
        const val KEY_TARGET_PAGE = "KEY_TARGET_PAGE"
        const val KEY_OPEN_ID = "KEY_OPEN_ID"
        const val KEY_UNION_ID = "KEY_UNION_ID"
        const val KEY_TEAM_ID = "KEY_TEAM_ID"
        
        // 目标页面类型
        const val TARGET_PAGE_INVITE_LIST = 1
        const val TARGET_PAGE_USER_PROFILE = 2
    }
    
}
