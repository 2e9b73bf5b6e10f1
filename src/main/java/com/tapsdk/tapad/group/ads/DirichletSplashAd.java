/*
 * Wraps a splash ad implementation and forwards lifecycle calls, bidding reports, the expiry
 * lookup and the interaction listener to it. show runs the admission check with type code 3 on
 * whether a container was given. It then finds the host Activity by unwrapping the container's
 * context chain, reports the show with that activity, and asks the implementation to present into
 * the container.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.ViewGroup;

import com.tapsdk.tapad.group.adapter.AdapterSplashSession;
import com.tapsdk.tapad.internal.runtime.h0;
import com.tapsdk.tapad.internal.runtime.z0;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * 开屏广告
 */
public class DirichletSplashAd {

    private final DirichletSplashAdImpl ad;

    public DirichletSplashAd(DirichletSplashAdImpl ad) {
        this.ad = ad;
        // Weak back-link from the implementation to this wrapper.
        ad.f = new WeakReference<>(this);
    }

    /**
     * 销毁广告
     */
    public void destroy() {
        this.ad.b();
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
     * @param ecpm    本方的ecpm
     * @param adnId   对方 Adn 的id
     * @param adnName 对方 Adn 的平台名称
     */
    public void loss(long ecpm, String adnId, String adnName) {
        ad.a(ecpm, adnId, adnName);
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
     * 获取广告过期时间戳
     */
    public long getExpirationTimestamp() {
        return ((AdapterSplashSession) ad.g).getExpirationTimestamp();
    }

    /**
     * 设置开屏广告的交互监听器
     *
     * @param listener 监听器
     */
    public void setSplashInteractionListener(AdInteractionListener listener) {
        ad.listener = listener;
    }

    /**
     * 开屏广告显示
     *
     * @param container 容器
     */
    public void show(ViewGroup container) {
        if (!MediationShowAdmissionBridge.a(ad, 3, z0.a(container != null, false), ad.j())) {
            return;
        }
        Activity activity = null;
        if (container != null) {
            Object raw = container.getContext();
            // A direct Activity context is used as it is; otherwise ContextWrapper layers are
            // peeled off one at a time until an Activity appears.
            if (raw instanceof Activity) {
                activity = (Activity) raw;
            } else {
                while (raw instanceof ContextWrapper) {
                    Context inner = ((ContextWrapper) raw).getBaseContext();
                    // Stops when a wrapper's base is itself, which would otherwise loop forever. A
                    // ContextThemeWrapper around an Activity, for example, yields the Activity
                    // after one step.
                    if (inner == raw) {
                        break;
                    }
                    if (inner instanceof Activity) {
                        activity = (Activity) inner;
                        break;
                    }
                    raw = inner;
                }
            }
        }
        // activity stays null when the container is null or no Activity sits in the chain; the
        // report is sent anyway.
        h0.a(23, o.a(ad, 0, "", activity, null));
        // present repeats the same context walk on its own before showing.
        ad.present(container);
    }

    public interface AdInteractionListener {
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
