/*
 * Runnable that NativeExternalLinkPlugin posts to the UI thread; it opens the validated URLs and
 * settles the call through launchExternalUrl.
 */
package app.teldavel.mobile;

import android.net.Uri;

import com.getcapacitor.PluginCall;

public final class OpenExternalUrlTask implements Runnable {
    private final f.j_2 activity;
    private final Uri primary;
    private final PluginCall call;
    private final Uri fallback;

    public OpenExternalUrlTask(f.j_2 activity, Uri primary, PluginCall call, Uri fallback) {
        this.activity = activity;
        this.primary = primary;
        this.call = call;
        this.fallback = fallback;
    }

    @Override
    public final void run() {
        NativeExternalLinkPlugin.launchExternalUrl(activity, primary, call, fallback);
    }
}
