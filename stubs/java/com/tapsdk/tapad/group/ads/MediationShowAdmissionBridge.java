// Stand-in for the ad network SDK's show admission check (the ad network is not rebuilt): an ad is
// admitted while its impl says it is valid.
package com.tapsdk.tapad.group.ads;

public final class MediationShowAdmissionBridge {
    private MediationShowAdmissionBridge() {
    }

    public static boolean a(z ad, int adType, boolean valid) {
        return ad != null && valid;
    }
}
