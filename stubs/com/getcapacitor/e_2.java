/*
 * Stand-in for Capacitor's bridge builder: what the activity gathers before the bridge exists.
 * a saved state, b plugin classes, c plugin instances, d WebView listeners, f server path.
 */
package com.getcapacitor;

import android.app.Activity;

import androidx.emoji2.text.t_2;

import java.util.ArrayList;

public class e_2 {
    public final Activity activity;
    public Object a;
    public Object b = new ArrayList<Class<? extends Plugin>>();
    public Object c = new ArrayList<Plugin>();
    public Object d = new ArrayList<WebViewListener>();
    public t_2 f;

    public e_2(Activity activity) {
        this.activity = activity;
    }
}
