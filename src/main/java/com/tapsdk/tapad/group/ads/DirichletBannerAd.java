/*
 * Wraps a banner ad object and forwards destroy, extra-info, win/loss reports and the interaction
 * listener to it. Display calls first run MediationShowAdmissionBridge with type code 4 and the
 * object's j() result, and they stop early when the check fails. getBannerView takes the view from
 * the adapter session and reports it. It then wraps the view once in a container cached in ad.q,
 * so later calls return that same container. show instead asks the session to draw into an
 * activity at the requested size.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.adapter.AdapterBannerSession;
import com.tapsdk.tapad.group.adapter.AdapterViewSupport;
import com.tapsdk.tapad.internal.runtime.h0;
import com.tapsdk.tapad.internal.runtime.z0;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * banner 广告
 */
public class DirichletBannerAd {

    private final k ad;

    public DirichletBannerAd(k bannerAdImpl) {
        ad = bannerAdImpl;
        // Links this wrapper back onto the wrapped object through a weak reference, so the wrapped
        // object does not keep the public wrapper alive.
        bannerAdImpl.f = new WeakReference<>(this);
    }

    /**
     * 销毁广告
     */
    public void destroy() {
        ad.b();
    }

    /**
     * 获取扩展数据，用于特殊场景使用
     */
    public Map<String, Object> getDirichletExtraInfo() {
        return ad.c();
    }

    /**
     * 返回这个广告是否有效
     *
     * @return true表示广告有效；false表示广告无效
     */
    public boolean isValid() {
        // Uses the two-argument admission check, without the extra value that the display paths
        // pass.
        return MediationShowAdmissionBridge.a(ad, 4, ad.j());
    }

    /**
     * 上报竟胜失败的相关信息给 Adn 方
     *
     * @param ecpm    本方的 ecpm
     * @param adnId   对方 Adn 的 id
     * @param adnName 对方 Adn 的名称
     */
    public void loss(long ecpm, String adnId, String adnName) {
        ad.a(ecpm, adnId, adnName);
    }

    /**
     * 上报竞胜成功的相关信息给 Adn 方
     *
     * @param ecpm 本方 ecpm
     */
    public void win(long ecpm) {
        ad.a(ecpm);
    }

    /**
     * 获取 banner view，可直接添加到指定容器中；view 为空时返回 null
     */
    public View getBannerView() {
        View view = ((AdapterBannerSession) ad.g).getView();
        ad.e.a(ad, view);
        h0.a(22, o.a(ad, 0, "", null, view));
        // A null view is reported as a render failure with code -1 before null is returned, so the
        // failure is recorded on the wrapped object as well as signalled to the caller.
        if (view == null) {
            ad.onRenderFailure(null, -1, "banner view 为空");
            return null;
        }
        if (!MediationShowAdmissionBridge.a(ad, 4, z0.a(true, false), ad.j())) {
            return null;
        }
        Context context = view.getContext();
        // Without a context no container can be built, so the raw view is returned unwrapped and
        // nothing is cached.
        if (context == null) {
            return view;
        }

        // The container is built only on the first call that gets this far. Later calls skip this
        // block and return the cached ad.q, even if the session now returns a different view.
        if (ad.q == null) {
            ad.q = new com.tapsdk.tapad.group.views.a(context);
            // Every network type except AD_IQY hands the view to the container's own a(...) call.
            // AD_IQY attaches it by hand, using a size read from ad.a_3.
            if (ad.a() != AdNetworkType.AD_IQY) {
                ad.q.a(view, "banner", ad.a());
            } else {
                b sizeHolder = (b) ad.a_3.get();
                // Missing size data gives -1 for both dimensions. Any negative width, -2 included,
                // is then replaced by the screen width in pixels. Height stays as it is, so -1
                // becomes MATCH_PARENT in FrameLayout.LayoutParams.
                int width = sizeHolder == null ? -1 : sizeHolder.e;
                int height = sizeHolder == null ? -1 : sizeHolder.f;
                if (width < 0) {
                    width = AdapterViewSupport.screenWidthPx(context);
                }
                synchronized (ad.q) {
                    // Attaching is allowed only when the container's c flag is set; otherwise an
                    // IllegalStateException reaches the caller.
                    if (ad.q.c) {
                        ad.q.e = ad.a();
                        ad.q.removeAllViews();

                        ad.q.a = view;
                        ad.q.b = "banner";
                        // The view's own FrameLayout params are kept when present; any other
                        // params type is replaced by width by height.
                        ad.q.addView(
                                view,
                                view.getLayoutParams() instanceof FrameLayout.LayoutParams ?
                                        (FrameLayout.LayoutParams) view.getLayoutParams() :
                                        new FrameLayout.LayoutParams(width, height)
                        );
                    } else {
                        throw new IllegalStateException("DirichletAdView not initialized");
                    }

                }
            }

        }
        return ad.q;
    }

    /**
     * 设置广告交互监听器
     *
     * @param listener 监听器
     */
    public void setBannerInteractionListener(BannerInteractionListener listener) {
        ad.r = listener;
    }

    /**
     * 展现 banner 广告
     *
     * @param activity activity 对象
     * @param width    期望宽度
     * @param height   期望高度
     */
    public void show(Activity activity, int width, int height) {
        // The activity itself feeds the admission check. Reporting and the session show happen
        // only when the check passes.
        if (!MediationShowAdmissionBridge.a(ad, 4, z0.a(activity, false), ad.j())) {
            return;
        }
        h0.a(23, o.a(ad, 0, "", activity, null));
        ad.e.a(ad, activity);
        // A false result from the session is handled like a missing view and reported as a render
        // failure with code -1.
        if (!((AdapterBannerSession) ad.g).show(activity, width, height)) {
            ad.onRenderFailure(null, -1, "banner view 为空");
        }
    }

    public interface BannerInteractionListener {
        /**
         * 可见通知
         */
        void onAdShow();

        /**
         * 点击通知
         */
        void onAdClick();

        /**
         * 消失通知
         */
        void onAdClose();
    }
}
