/*
 * Records each lifecycle, new-intent, configuration, activity-result and permission callback that
 * reaches this plugin as a short string in the static events list, and keeps the last Bundle given
 * to restoreState. Request code 42 in its annotation lets the bridge's lookup by request code find
 * this plugin. Both fields are static, so they keep entries from every instance until something
 * clears them.
 */
package app.teldavel.mobile;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A page plugin registered through FundActivity.pendingPlugins that records what reaches it. */
@CapacitorPlugin(name = "Recorder", requestCodes = {42})
public class RecordingPlugin extends Plugin {
    public static final List<String> events = new CopyOnWriteArrayList<>();
    public static Bundle restored;

    @Override public void handleOnStart() { events.add("start"); }
    @Override public void handleOnStop() { events.add("stop"); }
    @Override public void handleOnPause() { events.add("pause"); }
    @Override public void handleOnResume() { events.add("resume"); }
    @Override public void handleOnRestart() { events.add("restart"); }
    @Override public void handleOnDestroy() { events.add("destroy"); }
    @Override public void handleOnNewIntent(Intent intent) { events.add("newIntent " + intent.getAction()); }
    @Override public void handleOnConfigurationChanged(Configuration newConfig) { events.add("configuration"); }
    @Override public void restoreState(Bundle state) { restored = state; }

    @Override
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code and the intent are not recorded, only the request code and the method
        // name of the call kept by saveCall: a saved call to a method pick, answered for code 42,
        // gives "result 42 pick", and with no saved call it gives "result 42 null".
        events.add("result " + requestCode + " " + (getSavedCall() == null ? null : getSavedCall().d));
    }

    @Override
    public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        events.add("permissions " + requestCode);
    }
}
