/*
 * Stand-in for AndroidX API 33 helpers that build component settings: b enables and m disables a
 * component without killing the app. i is the API check that the build placed before each call;
 * the check is made by the caller, so it does nothing here.
 */
package androidx.activity;

import android.content.ComponentName;
import android.content.pm.PackageManager;

public final class s_2 {
    private s_2() {}

    public static void i() {}

    public static PackageManager.ComponentEnabledSetting b(ComponentName component) {
        return new PackageManager.ComponentEnabledSetting(
            component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public static PackageManager.ComponentEnabledSetting m(ComponentName component) {
        return new PackageManager.ComponentEnabledSetting(
            component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
