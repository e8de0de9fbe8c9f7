/*
 * Stand-in for Capacitor's app state: a is whether the app is active, b the listener that the App
 * plugin registers.
 */
package com.getcapacitor;

public class a_2 {
    public boolean a;
    public Object b;
}
