/*
 * Runnable that calls one of two AndroidHotUpdateStore methods, chosen by the constructor that
 * built it. The constructor taking a context first sets kind 0, and run passes the release code
 * and the current tag to cleanupUnusedBundles. The one taking a tag and bridge sets kind 1, and
 * run calls onWatchdogFired.
 */
package app.teldavel.mobile;

import android.content.Context;

public final class HotUpdateTask implements Runnable {
    public final int kind;
    public final String tag;
    public final Object payload;
    public final Context context;

    public HotUpdateTask(Context context, String releaseVersionCode, String currentTag) {
        this.kind = 0;
        this.context = context;
        this.tag = releaseVersionCode;
        this.payload = currentTag;
    }

    public HotUpdateTask(String tag, com.getcapacitor.Bridge bridge, Context context) {
        this.kind = 1;
        this.tag = tag;
        this.payload = bridge;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> AndroidHotUpdateStore.cleanupUnusedBundles(
                context, tag, (String) payload
            );
            default -> AndroidHotUpdateStore.onWatchdogFired(tag, (com.getcapacitor.Bridge) payload, context);
        }
    }
}
