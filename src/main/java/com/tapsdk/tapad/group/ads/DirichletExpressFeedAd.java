package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;

import com.tapsdk.tapad.group.adapter.AdapterExpressFeedSession;
import com.tapsdk.tapad.group.ads.feed.FeedOption;
import com.tapsdk.tapad.internal.runtime.z0;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Wraps an express feed ad object and forwards destroy, extra-info, win/loss reports and listener
 * setup to it. Both render overloads run the admission check with type code 6 and the object's j()
 * result. They then hand the converted FeedOption to the adapter session, one without and one with
 * an activity. Render results and show, click and close events reach the caller through the
 * ExpressRenderListener stored on the wrapped object.
 */
public class DirichletExpressFeedAd {

    private final p ad;

    public DirichletExpressFeedAd(p ad) {
        this.ad = ad;
        // Weak back-link from the wrapped object to this wrapper.
        ad.f = new WeakReference<>(this);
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
        return this.ad.c();
    }

    /**
     * 当前广告是否有效
     *
     * @return true表示广告有效，否则无效
     */
    public boolean isValid() {
        // Two-argument admission check, without the extra value that the render paths pass.
        return MediationShowAdmissionBridge.a(ad, 6, this.ad.j());
    }

    /**
     * 上报竞胜失败的相关信息给Adn方
     *
     * @param winEcpm     本方的ecpm
     * @param adnId       对方Adn的id
     * @param adnPlatform 对方Adn的平台名称
     */
    public void loss(long winEcpm, String adnId, String adnPlatform) {
        ad.a(winEcpm, adnId, adnPlatform);
    }

    /**
     * 上报竞胜成功的相关信息给Adn方
     */
    public void win(long ecpm) {
        ad.a(ecpm);
    }

    /**
     * 广告渲染接口
     */
    public void render(FeedOption feedOption) {
        // j() is read once and used both to build the admission input and as its last argument, so
        // the check sees a single value.
        boolean valid = ad.j();
        if (this.ad == null || !MediationShowAdmissionBridge.a(ad, 6, z0.a(valid, false), valid)) {
            return;
        }
        ((AdapterExpressFeedSession) ad.g).render(p.a(feedOption));
    }

    /**
     * 设置监听器
     */
    public void setExpressRenderListener(ExpressRenderListener listener) {
        ad.q = listener;
    }

    /**
     * 广告渲染接口
     */
    public void render(Activity activity, FeedOption feedOption) {
        // Unlike the other overload, this one feeds the activity, rather than the validity flag,
        // into the admission check.
        if (!MediationShowAdmissionBridge.a(ad, 6, z0.a(activity, false), ad.j())) {
            return;
        }
        ((AdapterExpressFeedSession) ad.g).render(activity, p.a(feedOption));
    }

    /**
     * Every callback receives the ad view. onRenderFail also gets this wrapper plus the error code
     * and message.
     */
    public interface ExpressRenderListener {
        /**
         * 广告渲染成功
         *
         * @param adView 广告view，用于加载到指定的容器上
         */
        void onRenderSuccess(View adView);

        /**
         * 广告渲染失败
         */
        void onRenderFail(View adView, DirichletExpressFeedAd ad, int errorCode, String errorMsg);

        /**
         * 广告可见通知
         */
        void onAdShow(View adView);

        /**
         * 广告点击通知
         */
        void onAdClicked(View adView);

        /**
         * 广告关闭通知
         */
        void onAdClosed(View adView);
    }
}
