package com.tapsdk.tapad.group.ads;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Reward video ad. Every call passes straight to the impl.
 */
public class DirichletRewardVideoAd {

    private final z ad;

    public DirichletRewardVideoAd(z rewardedVideoAdImpl) {
        ad = rewardedVideoAdImpl;
        // The impl keeps only a weak reference back to this wrapper.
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
     * 当前聚合广告是否有效
     *
     * @return true表示广告有效，否则广告无效
     */
    public boolean isValid() {
        // Uses type code 1, the same code the other reward paths pass through the impl.
        return MediationShowAdmissionBridge.a(ad, 1, ad.j());
    }

    /**
     * 上报竟胜失败的相关信息给Adn方
     *
     * @param ecpm       本方的ecpm
     * @param adnId      胜出方id
     * @param adnPlatform 胜出方平台名称
     */
    public void loss(long ecpm, String adnId, String adnPlatform) {
        ad.a(ecpm, adnId, adnPlatform);
    }

    /**
     * 展示激励视频广告
     *
     * @param activity activity实例
     */
    public void showRewardVideoAd(Activity activity) {
        // This method runs no admission check of its own. Showing is left entirely to the impl.
        ad.b(activity);
    }

    /**
     * 上报竞胜成功的相关信息给Adn方
     *
     * @param ecpm ecpm
     */
    public void win(long ecpm) {
        ad.a(ecpm);
    }

    /**
     * 设置全屏视频广告的交互监听器
     *
     * @param listener 媒体方设置回调
     */
    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        // Stored on the impl. Setting it again replaces the previous listener.
        ad.w = listener;
    }

    public interface RewardAdInteractionListener {
        void onAdShow(); // 可见通知
        void onAdClick(); // 点击通知
        void onAdClose(); // 消失通知

        /**
         * 奖励校验回调
         *
         * @param rewardVerify 是否达到了激励条件
         * @param rewardAmount 奖励数量
         * @param rewardName 奖励名称
         * @param propId 道具id
         * @param transId 交易标识
         */
        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int propId, String transId);
    }
}
