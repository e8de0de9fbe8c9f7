/*
 * Stand-in for Capacitor's App plugin: the part that tells the page when the app becomes active or
 * inactive, as "appStateChange" events with {isActive}.
 */
package com.capacitorjs.plugins.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "App")
public class AppPlugin extends Plugin {
    @Override
    public void load() {
        getBridge().p.b = new v0.a_2(this);
    }

    public static void d(AppPlugin plugin, Boolean isActive) {
        JSObject data = new JSObject();
        data.put("isActive", isActive);
        plugin.notifyListeners("appStateChange", data);
    }
}
