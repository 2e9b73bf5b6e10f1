// Stand-in for the ad network SDK's privacy controller (the ad network is not rebuilt): what the app may
// let the SDK collect; the app overrides these answers.
package com.tapsdk.tapad.group;

public class DirichletAdCustomController {
    public boolean isCanUseWifiState() {
        return true;
    }

    public boolean isCanUseWriteExternal() {
        return true;
    }

    public boolean isCanUseAndroidId() {
        return true;
    }

    public boolean isCanUseBssid() {
        return true;
    }

    public boolean isCanUseLocation() {
        return true;
    }

    public boolean isCanUsePhoneState() {
        return true;
    }

    public boolean isCanUseSensor() {
        return true;
    }

    public boolean alist() {
        return true;
    }

    public boolean isCanUsePhoneMacAddress() {
        return true;
    }

    public boolean isCanUseSsid() {
        return true;
    }

    public boolean isCanUseOaid() {
        return true;
    }

    public String getDevImei() {
        return null;
    }

    public String getDevOaid() {
        return null;
    }
}
