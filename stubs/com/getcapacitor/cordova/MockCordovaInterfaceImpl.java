/*
 * Stand-in for Capacitor's MockCordovaInterfaceImpl, the interface that Cordova plugins use to
 * start activities and ask for permissions. This app has no Cordova plugins, so no plugin ever
 * waits here for a result: every activity or permission result is reported as not handled.
 */
package com.getcapacitor.cordova;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import l1.i0_2;

import org.json.JSONException;

public class MockCordovaInterfaceImpl {
    public MockCordovaInterfaceImpl(Activity activity) {}

    public void restoreInstanceState(Bundle savedInstanceState) {}

    public void onCordovaInit(i0_2 pluginManager) {}

    public Object getActivityResultCallback() {
        return null;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        return false;
    }

    public boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        return false;
    }
}
