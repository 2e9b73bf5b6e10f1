/*
 * Wraps an interstitial ad object and forwards lifecycle calls, bidding reports and the
 * interaction listener to it. show runs the admission check with type code 2, reports the show,
 * then picks one of two display paths. When ad.r is set, it builds a self-render presenter from
 * ad.s; otherwise it uses ad.q when present. With neither available, it reports a render failure.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;

import com.tapsdk.tapad.internal.runtime.h0;
import com.tapsdk.tapad.internal.runtime.z0;

import java.lang.ref.WeakReference;
import java.util.Map;

public class DirichletInterstitialAd {

    private final r ad;

    public DirichletInterstitialAd(r interstitialAdImpl) {
        ad = interstitialAdImpl;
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
        return ad.c();
    }

    /**
     * 返回这个竞价广告是否有效
     *
     * @return true表示有效的广告，false表示广告已失效
     */
    public boolean isValid() {
        return MediationShowAdmissionBridge.a(ad, 2, ad.j());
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
     * 设置全屏视频广告的交互监听器
     *
     * @param listener 媒体方设置回调
     */
    public void setInteractionListener(InterstitialAdInteractionListener listener) {
        ad.x = listener;
    }

    /**
     * 展示全屏广告
     */
    public void show(Activity activity) {
        if (!MediationShowAdmissionBridge.a(ad, 2, z0.a(activity, false), ad.j())) {
            return;
        }
        h0.a(23, o.a(ad, 0, "", activity, null));
        // The self-render path wins over ad.q. The renderer is started with h() and stored in
        // ad.w, so a reference to it is kept after show returns.
        if (ad.r != null) {
            com.tapsdk.tapad.internal.selfrender.f renderer = new com.tapsdk.tapad.internal.selfrender.f(activity, ad.s, ad);
            renderer.h();
            ad.w = renderer;
            return;
        }
        if (ad.q != null) {
            // Only the ad.q path passes the activity to ad.e.a before showing.
            ad.e.a(ad, activity);
            ad.q.show(activity);
            return;
        }
        // Reached only when neither display path exists; reported with code -1.
        ad.onRenderFailure(null, -1, "Interstitial session has no presentation capability");
    }

    public interface InterstitialAdInteractionListener {
        void onAdShow(); // 可见通知
        void onAdClick(); // 点击通知
        void onAdClose(); // 消失通知
    }
}
