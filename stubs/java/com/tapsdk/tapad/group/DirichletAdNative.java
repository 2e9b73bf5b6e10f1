// Stand-in for the ad network SDK's ad loader (the ad network is not rebuilt): a reward-video load answers
// exactly once on the main thread, with a fresh ad for the request or, when a test set loadError, that
// error code.
package com.tapsdk.tapad.group;

import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.ads.z;

public final class DirichletAdNative {
    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(DirichletRewardVideoAd ad);
    }

    /** For a test: a non-zero code makes every load fail with it. */
    public static int loadError;

    DirichletAdNative() {
    }

    public void loadRewardVideoAd(DirichletAdRequest request, RewardVideoAdListener listener) {
        int code = loadError;
        DirichletSdk.post(() -> {
            if (code != 0) listener.onError(code, "load failed");
            else listener.onRewardVideoAdLoad(new DirichletRewardVideoAd(new z(request)));
        });
    }
}
