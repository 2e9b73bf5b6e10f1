// Stand-in for the SDK compliance module's init options (the real SDK is not served): the stand-in
// shows no account switch and asks no age range, so it keeps neither option.
package com.taptap.sdk.compliance.option;

public class TapTapComplianceOptions {
    public TapTapComplianceOptions(boolean showSwitchAccount, boolean useAgeRange) {
    }
}
