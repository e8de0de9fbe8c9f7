/*
 * Stand-in for Capacitor's PluginHandle: g the plugin instance, f its annotation.
 */
package com.getcapacitor;

import com.getcapacitor.annotation.CapacitorPlugin;

public class g0_2 {
    public final Plugin g;
    public final CapacitorPlugin f;

    public g0_2(Plugin instance, CapacitorPlugin annotation) {
        this.g = instance;
        this.f = annotation;
    }
}
