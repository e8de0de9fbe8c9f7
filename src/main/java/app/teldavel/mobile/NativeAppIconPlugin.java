/*
 * Lets the web layer read and switch the launcher icon style by changing which of two launcher
 * components is enabled. load must run first, since it resolves the PackageManager and both
 * component names that the two methods use. getStyle reports dark only when the dark component is
 * explicitly enabled. setStyle enables the chosen component and disables the other, and rejects
 * the call on invalid input or a PackageManager failure.
 */
package app.teldavel.mobile;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.JSObject;

import java.util.Arrays;

@CapacitorPlugin(name = "NativeAppIcon")
public class NativeAppIconPlugin extends Plugin {

    private PackageManager packageManager;
    private ComponentName lightLauncher;
    private ComponentName darkLauncher;

    @Override
    public void load() {
        packageManager = getContext().getPackageManager();
        lightLauncher = new ComponentName(getContext(), "app.teldavel.mobile.MainActivity");
        darkLauncher = new ComponentName(getContext(), "app.teldavel.mobile.DarkLauncher");
    }

    @PluginMethod
    public void getStyle(PluginCall call) {
        // A dark component in its default or disabled state reads as light.
        boolean darkSelected = packageManager.getComponentEnabledSetting(darkLauncher) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        JSObject result = new JSObject();
        result.put("style", darkSelected ? "dark" : "light");
        call.resolve(result);
    }

    @PluginMethod
    public void setStyle(PluginCall call) {
        // A missing style comes back null and is rejected, as is anything other than exactly
        // "dark" or "light"; matching is case-sensitive.
        String style = call.getString("style", null);
        boolean darkSelected = "dark".equals(style);
        if (!darkSelected && !"light".equals(style)) {
            call.reject("Invalid app icon style", null, null);
            return;
        }

        ComponentName enabled = darkSelected ? darkLauncher : lightLauncher;
        ComponentName disabled = darkSelected ? lightLauncher : darkLauncher;
        try {
            // From API 33 on, both changes are applied in a single setComponentEnabledSettings
            // call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PackageManager.ComponentEnabledSetting enabledSetting = new PackageManager.ComponentEnabledSetting(
                    enabled, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                PackageManager.ComponentEnabledSetting disabledSetting = new PackageManager.ComponentEnabledSetting(
                    disabled, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                packageManager.setComponentEnabledSettings(Arrays.asList(
                    enabledSetting,
                    disabledSetting
                ));
            } else {
                // Older APIs need two calls. The chosen component is enabled first, so one
                // launcher is still enabled if the second call fails. On that failure, the
                // previous state is restored and the error is rethrown to the outer catch.
                int enabledSetting = packageManager.getComponentEnabledSetting(enabled);
                // DONT_KILL_APP keeps the app process alive while the component state changes.
                packageManager.setComponentEnabledSetting(enabled, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                try {
                    packageManager.setComponentEnabledSetting(disabled, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                } catch (RuntimeException failure) {
                    packageManager.setComponentEnabledSetting(enabled, enabledSetting, PackageManager.DONT_KILL_APP);
                    throw failure;
                }
            }
            JSObject result = new JSObject();
            result.put("style", style);
            call.resolve(result);
        } catch (RuntimeException failure) {
            call.reject("Could not change app icon", null, failure);
        }
    }
}
