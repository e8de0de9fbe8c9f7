/*
 * Stand-in for Capacitor's MockCordovaWebViewImpl, the Cordova web view over the bridge's WebView.
 * Pause and resume reach the page as Cordova's document events; start, stop, destroy and new
 * intents would only reach Cordova plugins, and this app has none.
 */
package com.getcapacitor.cordova;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.util.List;

import l1.i0_2;
import l1.p_2;
import l1.s_2;

public class MockCordovaWebViewImpl implements s_2 {
    private WebView webView;
    private i0_2 pluginManager;

    public MockCordovaWebViewImpl(Context context) {}

    public void init(MockCordovaInterfaceImpl cordova, List<String> pluginClasses, p_2 preferences, WebView webView) {
        this.webView = webView;
        this.pluginManager = new i0_2(pluginClasses);
    }

    public i0_2 getPluginManager() {
        return pluginManager;
    }

    private void triggerDocumentEvent(String eventName) {
        webView.evaluateJavascript("window.Capacitor.triggerEvent('" + eventName + "', 'document');", null);
    }

    @Override
    public void handlePause(boolean keepRunning) {
        triggerDocumentEvent("pause");
    }

    @Override
    public void handleResume(boolean keepRunning) {
        triggerDocumentEvent("resume");
    }

    @Override
    public void handleStart() {}

    @Override
    public void handleStop() {}

    @Override
    public void handleDestroy() {}

    @Override
    public void onNewIntent(Intent intent) {}
}
