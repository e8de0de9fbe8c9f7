/*
 * Opens a URL in another app on request from the web layer, with an optional HTTPS fallback.
 * openExternalUrl validates both URLs and then runs OpenExternalUrlTask on the UI thread. launch
 * tries the primary URL first and the fallback only if starting the primary throws. It resolves
 * with which URL opened, or rejects if neither could be started.
 */
package app.teldavel.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.JSObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

@CapacitorPlugin(name = "NativeExternalLink")
public class NativeExternalLinkPlugin extends Plugin {

    /**
     * A scheme must start with a letter, followed by letters, digits, '+', '.' or '-'. It is
     * checked after lowercasing, so an underscore fails.
     */
    private static final Pattern SCHEME_PATTERN = Pattern.compile("^[a-z][a-z0-9+.-]*$");
    /**
     * Schemes refused for the primary URL even when they match the pattern.
     */
    private static final Set<String> BLOCKED_SCHEMES = new HashSet<>(Arrays.asList(
        "about",
        "blob",
        "capacitor",
        "content",
        "data",
        "facetime",
        "facetime-audio",
        "file",
        "intent",
        "javascript",
        "mailto",
        "sms",
        "tel"
    ));

    public static void launchExternalUrl(f.j_2 activity, Uri primary, PluginCall call, Uri fallback) {
        launch(activity, primary, call, fallback);
    }

    private static void launch(Activity activity, Uri primary, PluginCall call, Uri fallback) {
        try {
            // On success it resolves with opened set to primary and returns. The fallback is tried
            // only after ActivityNotFoundException or SecurityException.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, primary));
            JSObject result = new JSObject();
            result.put("opened", "primary");
            call.resolve(result);
            return;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            // Try the HTTPS fallback below.
        }

        // A missing or non-HTTPS fallbackUrl was already turned into null, so such calls go
        // straight to the rejection.
        if (fallback != null) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, fallback));
                JSObject result = new JSObject();
                result.put("opened", "fallback");
                call.resolve(result);
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {
                // Report a call failure below.
            }
        }

        call.reject("Cannot open external URL", null, null);
    }

    private static Uri validatedHttpsUri(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        if (text.isEmpty()) {
            return null;
        }
        Uri uri = Uri.parse(text);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || !"https".equals(scheme.toLowerCase(Locale.ROOT)) || host == null || host.isEmpty()) {
            return null;
        }
        return uri;
    }

    private static Uri validatedPrimaryUri(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        if (text.isEmpty()) {
            return null;
        }
        Uri uri = Uri.parse(text);
        String scheme = uri.getScheme();
        if (scheme == null) {
            return null;
        }
        // Lowercased so that TEL:123 is blocked just like tel:123. geo:0,0 passes, while text with
        // no scheme, such as example.com, is already rejected above.
        scheme = scheme.toLowerCase(Locale.ROOT);
        if (!SCHEME_PATTERN.matcher(scheme).matches() || BLOCKED_SCHEMES.contains(scheme)) {
            return null;
        }
        return uri;
    }

    @PluginMethod
    public void openExternalUrl(PluginCall call) {
        Uri primary = validatedPrimaryUri(call.getString("url", null));
        if (primary == null) {
            call.reject("Invalid external URL", null, null);
            return;
        }

        // An invalid fallback is not an error; the call continues without one.
        Uri fallback = validatedHttpsUri(call.getString("fallbackUrl", null));

        f.j_2 activity = getActivity();
        if (activity == null) {
            call.reject("Activity unavailable", null, null);
            return;
        }

        // The validated URIs and the call are handed to OpenExternalUrlTask on the UI thread.
        activity.runOnUiThread(new OpenExternalUrlTask(activity, primary, call, fallback));
    }
}
