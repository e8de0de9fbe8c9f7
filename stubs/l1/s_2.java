/*
 * Stand-in for Cordova's CordovaWebView: the lifecycle events that the activity relays to the
 * Cordova layer.
 */
package l1;

import android.content.Intent;

public interface s_2 {
    void handleStart();

    void handleStop();

    void handlePause(boolean keepRunning);

    void handleResume(boolean keepRunning);

    void handleDestroy();

    void onNewIntent(Intent intent);
}
