/*
 * Provides a FrameLayout that holds a native feed ad and forwards cancel and confirm download
 * actions to it, so a custom confirmation layout can drive the download decision. The ad must be
 * set with setAdData first; until then both actions do nothing.
 */
package com.tapsdk.tapad.group.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DirichletDownloadConfirmFrameLayout extends FrameLayout {

    private DirichletNativeFeedAd ad;

    public DirichletDownloadConfirmFrameLayout(Context context) {
        super(context);
    }

    public DirichletDownloadConfirmFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DirichletDownloadConfirmFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DirichletDownloadConfirmFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Replaces any ad set earlier; passing null turns both actions back into no-ops.
     */
    public void setAdData(DirichletNativeFeedAd ad) {
        this.ad = ad;
    }

    /**
     * 取消下载
     */
    public void cancelDownload() {
        if (this.ad != null) {
            this.ad.cancelDownload();
        }
    }

    /**
     * 确认下载
     */
    public void confirmDownload() {
        if (this.ad != null) {
            this.ad.confirmDownload();
        }
    }

}
