/*
 * Wraps a native feed ad object and exposes the creative's title, description, icon, images, score
 * and compliance data from the adapter session. Null strings become "" and null image lists become
 * an empty list. It also forwards download control, bidding reports and listeners.
 * registerViewForInteraction checks that the given click and creative views sit inside the
 * container, then runs the admission check with type code 5, then hands everything to the wrapped
 * object. getAdView wraps the session's media view once in a container cached in ad.q.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.adapter.AdapterAppComplianceInfo;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeImage;
import com.tapsdk.tapad.group.ads.entities.ComplianceInfo;
import com.tapsdk.tapad.group.ads.entities.ImageInfo;
import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;
import com.tapsdk.tapad.internal.runtime.h0;
import com.tapsdk.tapad.internal.runtime.z0;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DirichletNativeFeedAd {

    private final t ad;

    public DirichletNativeFeedAd(t nativeFeedAdImpl) {
        ad = nativeFeedAdImpl;
        // Weak back-link from the wrapped object to this wrapper.
        ad.f = new WeakReference<>(this);
    }

    /**
     * 判断 List<View> 中的所有 View 是否都在 Container 中
     * <p>
     * 另外该方法中如果 views == null || views.isEmpty() 直接返回 true
     *
     * @param container 广告容器
     * @param views     所有的 view
     * @return true 所有的 view 均在 container 中
     */
    private static boolean areAllViewsInContainer(DirichletAdNativeContainer container, List<View> views) {
        // A null or empty list counts as contained, so a caller may leave one of the two lists
        // out.
        if (views == null || views.isEmpty()) {
            return true;
        }

        // Stops at the first view outside the container; a null entry counts as outside.
        for (View view : views) {
            if (!isViewInContainer(container, view)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断指定的 view 是否存在于某个指定的容器当中
     *
     * @param container 容器
     * @param view      view
     * @return true 此 view 被 container 管理，或 view == container
     */
    private static boolean isViewInContainer(DirichletAdNativeContainer container, View view) {
        if (view == null) {
            return false;
        }

        if (view == container) {
            return true;
        }

        // Walks up the whole parent chain, so views nested at any depth count. A detached view has
        // no parent and gives false. With a null container every non-null view also gives false.
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent == container) {
                return true;
            }
            parent = parent.getParent();
        }

        return false;
    }

    /**
     * 释放广告内存对象
     */
    public void destroy() {
        // 释放广告对象
        ad.b();
    }

    /**
     * 获取扩展数据，用于特殊场景使用
     */
    public Map<String, Object> getDirichletExtraInfo() {
        return ad.c();
    }

    /**
     * 上报竟胜失败的相关信息给 Adn 方
     *
     * @param ecpm    本方的 ecpm
     * @param adnId   对方 Adn 的 id
     * @param adnName 对方 Adn 的平台名称
     */
    public void loss(long ecpm, String adnId, String adnName) {
        ad.a(ecpm, adnId, adnName);
    }

    /**
     * 注册交互视图
     */
    public synchronized void registerViewForInteraction(
            Activity activity,
            DirichletAdNativeContainer container,
            List<View> clickViews,
            List<View> creativeViews,
            AdInteractionListener adInteractionListener
    ) {
        // A null or finishing activity makes the call a silent no-op, before any view checks run.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // 检测 container 是否包含 clickView 和 creativeView, 如果不是，抛出异常
        boolean hasClickViews = clickViews != null && !clickViews.isEmpty();
        boolean hasCreativeViews = creativeViews != null && !creativeViews.isEmpty();
        // At least one list must be non-empty; for example, an empty clickViews together with a
        // null creativeViews throws here.
        if (!hasClickViews && !hasCreativeViews) {
            throw new RuntimeException("clickViews 或 creativeViews 至少传入一个");
        }

        // Click views are checked before creative views, so when both lists hold stray views the
        // click-view message is thrown. A null container fails whichever list is non-empty, so it
        // always throws here.
        if (!areAllViewsInContainer(container, clickViews)) {
            throw new RuntimeException("clickViews 中存在不在 container 中的 View");
        } else if (!areAllViewsInContainer(container, creativeViews)) {
            throw new RuntimeException("creativeViews 中存在不在 container 中的 View");
        }
        if (!MediationShowAdmissionBridge.a(ad, 5, z0.a(container != null, false), ad.j())) {
            return;
        }
        // All checks passed, so the activity, container, both lists and the listener go to the
        // wrapped object.
        ad.a(activity, container, clickViews, creativeViews, adInteractionListener);
    }

    /**
     * 上报竞胜成功的相关信息给 Adn 方
     *
     * @param ecpm 本方的 ecpm
     */
    public void win(long ecpm) {
        ad.a(ecpm);
    }

    /**
     * 取消下载
     */
    public void cancelDownload() {
        if (ad != null) {
            // Each download action is reported through h0.a with its own code, 29 for cancel and
            // 30 for confirm, before the session is called.
            h0.a(29, o.a(ad, 0, "", (Activity) null, (View) null));
            ((AdapterNativeFeedSession) ad.g).cancelDownload();
        }
    }

    /**
     * 开始下载
     */
    public void confirmDownload() {
        if (ad != null) {
            h0.a(30, o.a(ad, 0, "", (Activity) null, (View) null));
            ((AdapterNativeFeedSession) ad.g).confirmDownload();
        }
    }

    /**
     * 获取 APK 大小（单位 byte）
     */
    public long getAdApkSizeBytes() {
        // The session value is returned unchanged; unlike the string getters, numeric getters
        // apply no default.
        return ((AdapterNativeFeedSession) ad.g).getApkSizeBytes();
    }

    /**
     * 获取广告视图，有媒体视图时返回包装后的广告视图
     */
    public View getAdView() {
        View view = ((AdapterNativeFeedSession) ad.g).getMediaView();

        // The media view is reported through ad.e.a and h0.a on every call, even when it is null
        // or already wrapped.
        ad.e.a(ad, view);
        h0.a(22, o.a(ad, 0, "", null, view));

        // A null view, or one without a context, is returned as it is and not cached.
        if (view == null || view.getContext() == null) {
            return view;
        }

        // 包装为广告视图
        if (ad.q == null) {
            // Double-checked on the wrapped object's monitor, so concurrent first calls build only
            // one container. The container receives the view, "native_feed" and ad.a().
            synchronized (ad) {
                if (ad.q == null) {
                    ad.q = new com.tapsdk.tapad.group.views.a(view.getContext());
                    ad.q.a(view, "native_feed", ad.a());
                }
            }
        }
        // Later calls return the cached container, even if the session now returns another view.
        return ad.q;
    }

    /**
     * 获取 APK 大小，返回字符串形式，为空时返回""
     */
    @Deprecated
    public String getApkSize() {
        String apkSize = ((AdapterNativeFeedSession) ad.g).getApkSize();
        return apkSize == null ? "" : apkSize;
    }

    /**
     * 获取应用合规信息
     */
    public ComplianceInfo getComplianceInfo() {
        AdapterAppComplianceInfo info = ((AdapterNativeFeedSession) ad.g).getComplianceInfo();
        // A null compliance object is replaced by AdapterAppComplianceInfo.EMPTY, and a new s is
        // always created, so this never returns null.
        return new s(info == null ? AdapterAppComplianceInfo.EMPTY : info);
    }

    /**
     * 获取广告描述
     */
    public String getDescription() {
        String description = ((AdapterNativeFeedSession) ad.g).getDescription();
        return description == null ? "" : description;
    }

    /**
     * 获取广告图标地址
     */
    public String getIconUrl() {
        String iconUrl = ((AdapterNativeFeedSession) ad.g).getIconUrl();
        return iconUrl == null ? "" : iconUrl;
    }

    /**
     * 获取图片信息
     */
    public List<ImageInfo> getImageInfoList() {
        List<AdapterNativeImage> adapterNativeImageList = ((AdapterNativeFeedSession) ad.g).getImages();
        // A null or empty session list gives Collections.emptyList(), which is immutable, so
        // callers must not add to it.
        if (adapterNativeImageList == null || adapterNativeImageList.isEmpty()) {
            return Collections.emptyList();
        }

        List<ImageInfo> imageInfoList = new ArrayList<>(adapterNativeImageList.size());
        for (AdapterNativeImage adapterNativeImage : adapterNativeImageList) {
            // Null entries are skipped, so three session images with one null yield two ImageInfo
            // entries.
            if (adapterNativeImage == null) continue;
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.imageUrl = adapterNativeImage.getUrl();
            imageInfo.width = adapterNativeImage.getWidth();
            imageInfo.height = adapterNativeImage.getHeight();
            imageInfoList.add(imageInfo);
        }
        return imageInfoList;
    }

    /**
     * 获取广告的图片模式
     */
    public int getImageMode() {
        return ((AdapterNativeFeedSession) ad.g).getImageMode();
    }

    /**
     * 获取广告的交互类型
     */
    public int getInteractionType() {
        return ((AdapterNativeFeedSession) ad.g).getInteractionType();
    }

    /**
     * 获取 app 的分数
     */
    public float getScore() {
        return ((AdapterNativeFeedSession) ad.g).getScore();
    }

    /**
     * 获取广告标题
     */
    public String getTitle() {
        String title = ((AdapterNativeFeedSession) ad.g).getTitle();
        return title == null ? "" : title;
    }

    /**
     * 暂停下载
     */
    public void pauseDownload() {
        // Unlike cancel and confirm, pause and resume send no h0.a report.
        if (ad != null) {
            ((AdapterNativeFeedSession) ad.g).pauseDownload();
        }
    }

    /**
     * 恢复下载
     */
    public void resumeDownload() {
        if (ad != null) {
            ((AdapterNativeFeedSession) ad.g).resumeDownload();
        }
    }

    /**
     * 设置下载监听器
     */
    public void setDownloadListener(DirichletAppDownloadListener listener) {
        ad.v = listener;
    }

    /**
     * 设置是否使用自身的双弹窗
     */
    public void setIsSelfDoubleWindow(boolean isDouble) {
        ad.s = isDouble;
    }

    /**
     * 设置 DirichletLogoView 的 layout params，必须是 {@link FrameLayout.LayoutParams}
     *
     * @param layoutParams layoutParams
     */
    public void setLogoLayoutParams(FrameLayout.LayoutParams layoutParams) {
        ad.r = layoutParams;
    }

    /**
     * 设置视频播放的监听器
     */
    public void setVideoAdListener(VideoAdListener videoAdListener) {
        ad.u = videoAdListener;
    }

    public interface AdInteractionListener {
        /**
         * 曝光回调
         */
        void onAdShow(DirichletNativeFeedAd ad);

        /**
         * 点击回调
         */
        void onAdClick(View view, DirichletNativeFeedAd ad);

        /**
         * Default no-op, so a listener only has to implement the show and click callbacks.
         */
        default void onDownloadWindowConfirm(DirichletNativeFeedAd ad) {}
    }

    public interface VideoAdListener {
        void onVideoStart(DirichletNativeFeedAd ad);

        void onVideoPause(DirichletNativeFeedAd ad);

        void onVideoError(DirichletNativeFeedAd ad, int errorCode, String errorMessage);

        void onVideoPrepared(DirichletNativeFeedAd ad);
    }
}
