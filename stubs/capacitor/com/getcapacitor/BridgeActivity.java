/*
 * Stand-in for Capacitor's BridgeActivity, which is not on Maven Central. It is a plain Activity
 * whose onCreate makes a Bridge holding a WebView and shows that WebView as its content. Only the
 * members that the app calls are here.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {
    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(new WebView(this));
        setContentView(bridge.getWebView());
    }

    public Bridge getBridge() {
        return bridge;
    }
}
