/*
 * Hosts the WebView-based bridge, kept in the bridge field, and relays Android lifecycle events to
 * it. onCreate resolves the hot-update boot state and adds three native plugin classes to
 * bridgeConfig. initBridge then builds a Cordova compatibility layer and the bridge from that
 * config, and restores any plugin call that onSaveInstanceState saved. Once the bridge exists, the
 * start, stop, pause, resume, restart, new-intent, configuration and destroy callbacks reach each
 * plugin in bridge.v, and the hot-update watchdog is paused, resumed and cancelled alongside them.
 * The system bars are made transparent, and safe-area insets are pushed into the page as CSS
 * custom properties.
 */
package app.teldavel.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.emoji2.text.d_2;

import com.capacitorjs.plugins.app.AppPlugin;
import com.getcapacitor.CapacitorWebView;
import com.getcapacitor.a_2;
import com.getcapacitor.cordova.MockCordovaInterfaceImpl;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.e_2;
import com.getcapacitor.Bridge;
import com.getcapacitor.g0_2;
import com.getcapacitor.h0_2;
import com.getcapacitor.n0_2;
import com.getcapacitor.JSObject;

import j.t_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import l1.i0_2;
import l1.p_2;
import l1.s_2;

import org.json.JSONException;

public class FundActivity extends f.j_2 {

  /**
   * Lower bound for startCount in onStop, so an unmatched onStop cannot drive the count below
   * zero.
   */
  public static final int DEFAULT_COUNT = 0;

  /**
   * Insets and density that updateSafeAreaInsets last pushed to the page. Both start unset, and
   * lastDensity starts at 0, so the first call with a nonzero density always writes.
   */
  public w.c lastInsets;
  public float lastDensity;

  /**
   * Null until initBridge succeeds, and it stays null when the WebView layout fails to inflate.
   * Every lifecycle override checks it before use.
   */
  public Bridge bridge;

  /**
   * Net count of onStart calls minus onStop calls. onStop reports the app as inactive only when
   * this count falls to zero.
   */
  public int startCount = 0;

  // Plugins registered in addition to the ones loaded from the assets
  public final ArrayList<Class<? extends Plugin>> pendingPlugins = new ArrayList<>();

  /**
   * Gathers what initBridge needs before the bridge exists. Field a takes the saved state, b takes
   * the plugin classes, f takes the boot config, and c and d go to the bridge constructor and to
   * bridge.A.
   */
  public final e_2 bridgeConfig = new e_2(this);

  public w.c currentInsets = w.c.e;

  public FundActivity() {
    t_2 registry = d.c;
    registry.e("androidx:appcompat", new f.h_2(this));
    f(new f.i_2(this));
  }

  /**
   * Keeps the screen on once the user lifts a finger.
   */
  @Override
  public final boolean dispatchTouchEvent(MotionEvent event) {
    // The bit test makes this a one-time change: once the first ACTION_UP sets the flag, later
    // taps skip addFlags.
    if (event.getActionMasked() == MotionEvent.ACTION_UP
      && (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    // The event is always passed on, so this check never consumes a touch.
    return super.dispatchTouchEvent(event);
  }

  /**
   * Does the work of onCreate and calls super.onCreate itself, so it must run exactly once, from
   * onCreate. It leaves bridge null if the WebView layout cannot be inflated.
   */
  public final void initBridge(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    e_2 conf = this.bridgeConfig;
    // Kept on the config so the Cordova interface restore and the plugin-call restore below both
    // read the same bundle.
    conf.a = savedInstanceState;
    // Already holds the three plugin classes that onCreate added. Asset plugins and then
    // pendingPlugins are appended after them, so the bridge receives the classes in that order.
    ArrayList initialPlugins = (ArrayList) conf.b;

    // The theme is set on both the application and the activity before setContentView, so the
    // layout inflates with it.
    getApplication().setTheme(R.style.AppTheme_NoActionBar);
    setTheme(R.style.AppTheme_NoActionBar);

    boolean hasWebView = true;

    // If inflating the WebView layout throws, the no_webview layout is shown instead and all
    // bridge construction below is skipped.
    try {
      this.setContentView(R.layout.capacitor_bridge_layout_main);
    } catch (Exception ex) {
      hasWebView = false;
      this.setContentView(R.layout.no_webview);
    }

    if (hasWebView) {
      // Load the plugins listed in the app's assets
      u0.i_2 loader = new u0.i_2(4, getAssets());
      try {
        // If loading fails, the error is logged and startup continues with only the classes
        // already in the list.
        ArrayList localPlugins = loader.x();
        for (Object plugin : localPlugins) {
          initialPlugins.add((Class) plugin);
        }
      } catch (h0_2 ex) {
        d_2.e("Error loading plugins.", ex);
      }

      d_2.c("Starting BridgeActivity");

      // Add the plugins registered on this activity
      for (Class<? extends Plugin> plugin : pendingPlugins) {
        initialPlugins.add(plugin);
      }

      // Set up the Cordova compatibility layer
      n0_2 legacyConfig = new n0_2();
      Context appContext = getApplicationContext();
      legacyConfig.f(appContext);
      p_2 cordovaPreferences = (p_2) legacyConfig.e;
      getIntent().getExtras();
      MockCordovaInterfaceImpl cordovaInterface = new MockCordovaInterfaceImpl(this);
      if (conf.a != null) {
        cordovaInterface.restoreInstanceState((Bundle) conf.a);
      }

      WebView webView = this.findViewById(R.id.webview);

      MockCordovaWebViewImpl mockWebView = new MockCordovaWebViewImpl(appContext);
      // The WebView from the layout is shared by the Cordova layer here and by the bridge built
      // below.
      mockWebView.init(cordovaInterface, legacyConfig.b, cordovaPreferences, webView);

      i0_2 pluginManager = mockWebView.getPluginManager();
      // This needs pluginManager, which is read only after mockWebView.init.
      cordovaInterface.onCordovaInit(pluginManager);

      // Wire up the bridge
      Bridge nativeBridge = new Bridge(
        this,
        conf.f,
        webView,
        initialPlugins,
        (ArrayList) conf.c,
        cordovaInterface,
        pluginManager,
        cordovaPreferences
      );

      // Only a CapacitorWebView gets setBridge. Any other WebView type is still passed to the
      // bridge constructor.
      if (webView instanceof CapacitorWebView) {
        ((CapacitorWebView) webView).setBridge(nativeBridge);
      }

      nativeBridge.m = mockWebView;
      // bridge.A is the list to which onCreate later adds the safe-area WebView listener.
      nativeBridge.A = (ArrayList) conf.d;

      // Reads back the four keys that onSaveInstanceState writes, so that a call pending before
      // the activity was recreated can be answered.
      Bundle savedState = (Bundle) conf.a;
      if (savedState != null) {
        String pluginId = savedState.getString("capacitorLastActivityPluginId");
        String methodName = savedState.getString("capacitorLastActivityPluginMethod");
        String optionsJson = savedState.getString("capacitorLastPluginCallOptions");
        if (pluginId != null) {
          if (optionsJson != null) {
            try {
              JSObject callOptions = new JSObject(optionsJson);
              // The call is rebuilt with callback id "-1" and held in bridge.y until
              // onActivityResult hands it to a plugin. A bad options string drops only this call;
              // the plugin-state restore below still runs.
              nativeBridge.y = new PluginCall(nativeBridge.q, pluginId, "-1", methodName, callOptions);
            } catch (JSONException ex) {
              d_2.e("Unable to restore plugin call, unable to parse persisted JSON object", ex);
            }
          }
          Bundle pluginState = savedState.getBundle("capacitorLastPluginCallBundle");
          g0_2 pluginHandle = nativeBridge.v.get(pluginId);
          // Plugin state is restored only when both the saved bundle and a plugin registered under
          // the saved id exist.
          if (pluginState == null || pluginHandle == null) {
            d_2.d("Unable to restore last plugin call");
          } else {
            pluginHandle.g.restoreState(pluginState);
          }
        }
      }

      // Assigned before the onNewIntent call below, which does nothing while bridge is null.
      this.bridge = nativeBridge;

      nativeBridge.n.a("KeepRunning", true);

      // Delivers the launch intent to plugins and to the Cordova web view the same way a later
      // intent would arrive.
      onNewIntent(getIntent());
    }
  }

  /**
   * Runs in place of super.onDestroy and calls it first. Plugins are told before bridge.r is quit
   * and before the Cordova web view is destroyed.
   */
  public final void destroyBridge() {
    super.onDestroy();
    if (this.bridge != null) {
      Iterator<g0_2> it = this.bridge.v.values().iterator();
      while (it.hasNext()) {
        it.next().g.handleOnDestroy();
      }
      // quitSafely lets messages that are already due run, then drops any that are scheduled for
      // later.
      this.bridge.r.quitSafely();
      s_2 cordovaWebView = this.bridge.m;
      if (cordovaWebView != null) {
        cordovaWebView.handleDestroy();
      }
      d_2.c("App destroyed");
    }
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (this.bridge != null) {
      boolean handled;
      // Finds the plugin that owns this requestCode. With no match, or a match with no g, the
      // result goes to the Cordova plugin manager instead.
      g0_2 capacitorPlugin = this.bridge.c(requestCode);
      if (capacitorPlugin == null || capacitorPlugin.g == null) {
        d_2.c("Unable to find a Capacitor plugin to handle requestCode, trying Cordova plugins " + requestCode);
        handled = this.bridge.l.onActivityResult(requestCode, resultCode, data);
      } else {
        // After the activity is recreated, the plugin holds no saved call. The call restored in
        // initBridge is attached so the result can still be delivered to it.
        if (capacitorPlugin.g.getSavedCall() == null) {
          PluginCall lastCall = this.bridge.y;
          if (lastCall != null) {
            capacitorPlugin.g.saveCall(lastCall);
          }
        }
        capacitorPlugin.g.handleOnActivityResult(requestCode, resultCode, data);
        // Cleared so the restored call is attached at most once.
        this.bridge.y = null;
        handled = true;
      }
      // Falls through to the Activity only when neither a Capacitor plugin nor the Cordova manager
      // took the result.
      if (!handled) {
        super.onActivityResult(requestCode, resultCode, data);
      }
    }
  }

  @Override
  public final void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    if (this.bridge != null) {
      Iterator<g0_2> it = this.bridge.v.values().iterator();
      while (it.hasNext()) {
        it.next().g.handleOnConfigurationChanged(newConfig);
      }
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // Resolved before initBridge, because its config must already be in bridgeConfig.f when the
    // bridge is constructed.
    BootState bootState = AndroidHotUpdateStore.resolveBoot(this);
    if (bootState.bootConfig != null) {
      this.bridgeConfig.f = bootState.bootConfig;
    }
    ((ArrayList) this.bridgeConfig.b).add(NativeExternalLinkPlugin.class);
    ((ArrayList) this.bridgeConfig.b).add(AndroidHotUpdatePlugin.class);
    ((ArrayList) this.bridgeConfig.b).add(NativeAppIconPlugin.class);

    this.initBridge(savedInstanceState);
    // A null bridge means the WebView could not be created, so the watchdog and window setup are
    // skipped.
    if (this.bridge == null) {
      return;
    }
    // The watchdog is armed only when the boot state both asks for it and names a tag.
    if (bootState.watchdogArmed && bootState.watchdogTag != null) {
      AndroidHotUpdateStore.armWatchdog(this.bridge, this, bootState.watchdogTag);
    }

    Window window = getWindow();
    int sdk = Build.VERSION.SDK_INT;
    if (sdk >= Build.VERSION_CODES.R) {
      window.setDecorFitsSystemWindows(false);
    } else {
      View decor = window.getDecorView();
      // The layout flags are OR-ed onto the existing flags so content is laid out behind the status
      // and navigation bars.
      decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
    // Both bars are transparent, so the page shows through them.
    window.setStatusBarColor(Color.TRANSPARENT);
    window.setNavigationBarColor(Color.TRANSPARENT);

    if (sdk >= Build.VERSION_CODES.Q) {
      window.setStatusBarContrastEnforced(false);
      window.setNavigationBarContrastEnforced(false);
    }

    // Changes to the params returned by getAttributes take effect only once they are passed back
    // through setAttributes.
    if (sdk >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams params = window.getAttributes();
      params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      window.setAttributes(params);
    }

    View content = window.getDecorView();
    SafeAreaInsetsListener insetListener = new SafeAreaInsetsListener(this);
    content.setOnApplyWindowInsetsListener(insetListener);
    // Exposes HapticsJavascriptInterface to page scripts as a global object under the name given
    // here.
    this.bridge.webView.addJavascriptInterface(new HapticsJavascriptInterface(this), "__teldavelAndroidHaptics");
    // bridge.A came from bridgeConfig.d in initBridge. The listener is given the decor view along
    // with this activity.
    this.bridge.A.add(new SafeAreaWebViewListener(this, content));
    content.requestApplyInsets();
  }

  @Override
  public final void onDestroy() {
    // The watchdog is cancelled before the bridge it was armed with is torn down.
    AndroidHotUpdateStore.cancelWatchdog();
    // destroyBridge calls super.onDestroy, so it must remain the call made here.
    this.destroyBridge();
  }

  @Override
  public final void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (this.bridge != null) {
      // bridge.webView is the bridge's WebView. Its children are removed and it is destroyed once the
      // window is detached.
      WebView webView = this.bridge.webView;
      webView.removeAllViews();
      webView.destroy();
    }
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (this.bridge != null) {
      Iterator<g0_2> it = this.bridge.v.values().iterator();
      while (it.hasNext()) {
        it.next().g.handleOnNewIntent(intent);
      }

      s_2 cordovaWebView = this.bridge.m;
      if (cordovaWebView != null) {
        cordovaWebView.onNewIntent(intent);
      }
    }
  }

  @Override
  public final void onPause() {
    AndroidHotUpdateStore.pauseWatchdog();
    // pauseBridge calls super.onPause, so removing this call would also skip the Activity's own
    // pause handling.
    this.pauseBridge();
  }

  @Override
  public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (this.bridge != null) {
      boolean permissionHandled;
      g0_2 pluginHandle = this.bridge.c(requestCode);
      if (pluginHandle == null) {
        d_2.c("Unable to find a Capacitor plugin to handle permission requestCode, trying Cordova plugins " + requestCode);
        try {
          // A JSONException from the Cordova manager is logged and the result is treated as
          // unhandled.
          permissionHandled = this.bridge.l.handlePermissionResult(requestCode, permissions, grantResults);
        } catch (JSONException ex) {
          d_2.c("Error on Cordova plugin permissions request " + ex.getMessage());
          permissionHandled = false;
        }
      } else if (pluginHandle.f != null) {
        permissionHandled = false;
      } else {
        pluginHandle.g.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHandled = true;
      }
      if (!permissionHandled) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
  }

  @Override
  public final void onRestart() {
    super.onRestart();
    if (this.bridge != null) {
      Iterator<g0_2> it = this.bridge.v.values().iterator();
      while (it.hasNext()) {
        it.next().g.handleOnRestart();
      }
      d_2.c("App restarted");
    }
  }

  @Override
  public final void onResume() {
    // resumeBridge calls super.onResume. The watchdog resumes after the plugins and only when a
    // bridge exists.
    this.resumeBridge();
    if (this.bridge != null) {
      AndroidHotUpdateStore.resumeWatchdog(this.bridge, this);
    }
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.bridge != null) {
      d_2.c("Saving instance state!");
      // Only the pending call in bridge.y is saved, and only when its plugin returns a non-null
      // bundle. initBridge reads these keys back.
      PluginCall lastCall = this.bridge.y;
      if (lastCall != null) {
        String pluginId = lastCall.b;
        String method = lastCall.d;
        g0_2 pluginHandle = this.bridge.v.get(pluginId);
        if (pluginHandle != null) {
          Bundle callBundle = pluginHandle.g.saveInstanceState();
          if (callBundle != null) {
            outState.putString("capacitorLastActivityPluginId", pluginId);
            outState.putString("capacitorLastActivityPluginMethod", method);
            // The options are stored as a JSON string, which initBridge parses back with the same
            // type.
            outState.putString("capacitorLastPluginCallOptions", lastCall.data.toString());
            outState.putBundle("capacitorLastPluginCallBundle", callBundle);
          } else {
            d_2.d("Couldn't save last " + pluginId + "'s Plugin " + method + " call");
          }
        }
      }
    }
  }

  @Override
  public final void onStart() {
    super.onStart();
    // Each start raises the count that onStop brings back down.
    startCount = startCount + 1;
    if (this.bridge != null) {
      Iterator<g0_2> it = this.bridge.v.values().iterator();

      while (it.hasNext()) {
        it.next().g.handleOnStart();
      }

      s_2 cordovaWebView = this.bridge.m;
      if (cordovaWebView != null) {
        cordovaWebView.handleStart();
      }

      d_2.c("App started");
    }
  }

  @Override
  public final void onStop() {
    super.onStop();
    if (this.bridge != null) {
      // Example: two starts give a count of 2. The first stop leaves 1, so the app stays marked
      // active; the second reaches 0 and marks it inactive. A further stop stays at 0 because of
      // the clamp.
      startCount = Math.max(DEFAULT_COUNT, startCount - 1);
      if (startCount == 0) {
        a_2 appState = bridge.p;
        // Clears the flag that resumeBridge sets and passes false to AppPlugin.d when a plugin is
        // attached, the reverse of what resumeBridge does.
        appState.a = false;
        v0.a_2 appPlugin = (v0.a_2) appState.b;
        if (appPlugin != null) {
          AppPlugin.d(appPlugin.a, false);
        }
      }

      Iterator<g0_2> it = this.bridge.v.values().iterator();
      while (it.hasNext()) {
        it.next().g.handleOnStop();
      }

      s_2 cordovaWebView = this.bridge.m;
      if (cordovaWebView != null) {
        cordovaWebView.handleStop();
      }

      d_2.c("App stopped");
    }
  }

  /**
   * Does the work of onPause, including super.onPause, for every plugin in bridge.v and for the
   * Cordova web view.
   */
  public final void pauseBridge() {
    super.onPause();
    if (this.bridge != null) {
      Iterator<g0_2> it = this.bridge.v.values().iterator();
      while (it.hasNext()) {
        it.next().g.handleOnPause();
      }

      s_2 cordovaWebView = this.bridge.m;
      if (cordovaWebView != null) {
        // The Cordova web view keeps running when the KeepRunning lookup is true, or when the
        // Cordova plugin manager still has an activity-result callback waiting.
        boolean keepRunning =
          this.bridge.n.a("KeepRunning", true) || this.bridge.l.getActivityResultCallback() != null;
        cordovaWebView.handlePause(keepRunning);
      }

      d_2.c("App paused");
    }
  }

  public final void resumeBridge() {
    super.onResume();
    if (this.bridge != null) {
      a_2 appState = bridge.p;
      // Marks the app active and passes true to AppPlugin.d, the counterpart of onStop when
      // startCount reaches zero.
      appState.a = true;
      v0.a_2 appPlugin = (v0.a_2) appState.b;
      if (appPlugin != null) {
        AppPlugin.d(appPlugin.a, true);
      }
      Iterator<g0_2> it = this.bridge.v.values().iterator();
      while (it.hasNext()) {
        it.next().g.handleOnResume();
      }

      s_2 cordovaWebView = this.bridge.m;
      if (cordovaWebView != null) {
        boolean keepRunning = this.bridge.n.a("KeepRunning", true);
        cordovaWebView.handleResume(keepRunning);
      }

      d_2.c("App resumed");
    }
  }

  /**
   * Passes the current safe-area insets, converted to CSS pixels, to the WebView as CSS
   * custom properties. Skipped when neither the insets nor the density changed.
   */
  public final void updateSafeAreaInsets() {
    // Density is read on every call, so a density change with unchanged pixel insets still
    // triggers a push.
    float density = getResources().getDisplayMetrics().density;

    // Float.compare gives an exact match, so any density change, however small, causes a rewrite.
    if (currentInsets.equals(lastInsets) && Float.compare(density, lastDensity) == 0) {
      return;
    }

    // Locale.US keeps the decimal separator a period, which CSS needs; a comma locale would
    // produce invalid lengths. The four values map to top, right, bottom and left in that order.
    // Example: a 63 px top inset at density 2.625 becomes 24.00px.
    String js = String.format(
      Locale.US,
      "(function(){" +
      "var s=document.documentElement.style;" +
      "s.setProperty('--safe-area-inset-top','%.2fpx');" +
      "s.setProperty('--safe-area-inset-right','%.2fpx');" +
      "s.setProperty('--safe-area-inset-bottom','%.2fpx');" +
      "s.setProperty('--safe-area-inset-left','%.2fpx');" +
      "})()",
      currentInsets.b / density,
      currentInsets.c / density,
      currentInsets.d / density,
      currentInsets.a / density
    );
    // Runs in bridge.webView, the bridge's WebView, with no result callback because the script returns
    // nothing of use.
    bridge.webView.evaluateJavascript(js, null);
    // Cached only after the script is sent, so the next call with the same values returns early.
    lastInsets = currentInsets;
    lastDensity = density;
  }
}
