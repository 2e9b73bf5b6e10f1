// Stand-in for the SDK compliance module's init options (the real SDK is not served).
package com.taptap.sdk.compliance.option;

public class TapTapComplianceOptions {
    final boolean showSwitchAccount;
    final boolean useAgeRange;

    public TapTapComplianceOptions(boolean showSwitchAccount, boolean useAgeRange) {
        this.showSwitchAccount = showSwitchAccount;
        this.useAgeRange = useAgeRange;
    }
}
