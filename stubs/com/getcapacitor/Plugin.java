/*
 * Stand-in for Capacitor's Plugin base class. The bridge sets bridge and id when it registers the
 * plugin; the handle* lifecycle hooks are empty here and overridden by plugins that need them.
 */
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public class Plugin {
    Bridge bridge;
    String id;
    private PluginCall savedLastCall;

    public void load() {}

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.activity;
    }

    public f.j_2 getActivity() {
        return (f.j_2) bridge.activity;
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.q.sendEvent(id, eventName, data);
    }

    public PluginCall getSavedCall() {
        return savedLastCall;
    }

    public void saveCall(PluginCall call) {
        savedLastCall = call;
    }

    /** The state to keep for the saved call across activity recreation, or null when none. */
    public Bundle saveInstanceState() {
        if (savedLastCall == null) {
            return null;
        }
        Bundle state = new Bundle();
        state.putString("_json", savedLastCall.data.toString());
        return state;
    }

    public void restoreState(Bundle state) {}

    public void handleOnStart() {}

    public void handleOnStop() {}

    public void handleOnPause() {}

    public void handleOnResume() {}

    public void handleOnRestart() {}

    public void handleOnDestroy() {}

    public void handleOnNewIntent(Intent intent) {}

    public void handleOnConfigurationChanged(Configuration newConfig) {}

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {}

    public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
}
