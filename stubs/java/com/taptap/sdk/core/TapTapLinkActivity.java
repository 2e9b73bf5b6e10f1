// Stand-in for the SDK module that receives the app's tds<clientId>:// links (the real SDK is not served):
// it hands the link to relation lite and closes.
package com.taptap.sdk.core;

import android.app.Activity;
import android.os.Bundle;

import com.taptap.sdk.relation.lite.internal.RelationLiteEntry;

public class TapTapLinkActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelationLiteEntry.openUrl(getIntent().getData());
        finish();
    }
}
