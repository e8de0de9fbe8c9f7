/*
 * Drives FundActivity through a Robolectric ActivityController. start() adds RecordingPlugin to
 * pendingPlugins before create, so it logs lifecycle calls into static lists, and afterwards
 * replaces bridge.m with an s_2 whose handlers record into cordova. The tests cover lifecycle
 * fan-out, appStateChange events, the hot-update watchdog following pause, resume and destroy, a
 * pending plugin call saved and restored across recreation, result routing, safe-area scripts,
 * keep-screen-on and haptics. setUp clears the static recorders and tearDown cancels the watchdog.
 */
package app.teldavel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import l1.s_2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class, qualifiers = "hdpi")
public class FundActivityTest {
    /**
     * Names of the s_2 handlers called, in call order.
     */
    private final List<String> cordova = new ArrayList<>();
    private ActivityController<FundActivity> controller;
    private FundActivity activity;

    @Before
    public void setUp() {
        // These recorders are static and outlive each test, so they are reset here.
        RecordingPlugin.events.clear();
        RecordingPlugin.restored = null;
        RecordingWebView.scripts.clear();
    }

    @After
    public void tearDown() {
        AndroidHotUpdateStore.cancelWatchdog();
    }

    @Test
    public void lifecycleReachesEveryPluginAndTheCordovaWebView() throws Exception {
        start(null);
        controller.pause().stop().restart().resume();
        controller.newIntent(new Intent("again"));
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        controller.pause().stop().destroy();
        // Runs anything posted to the main looper before the lists are compared.
        shadowOf(Looper.getMainLooper()).idle();
        // The plugin sees the launch intent first. The s_2 is installed only after startup, so its
        // list begins at the first pause, and it gets no configuration entry.
        assertEquals(List.of("newIntent android.intent.action.MAIN", "start", "resume", "pause", "stop", "restart", "start",
            "resume", "newIntent again", "configuration", "pause", "stop", "destroy"), RecordingPlugin.events);
        assertEquals(List.of("pause", "stop", "start", "resume", "newIntent again", "pause", "stop", "destroy"), cordova);
        // Waits up to 5 s on bridge.r and requires it to have ended after destroy.
        activity.bridge.r.join(5000);
        assertFalse(activity.bridge.r.isAlive());
    }

    @Test
    public void appStateFollowsResumeAndTheLastStop() throws Exception {
        start(null);
        assertEquals(List.of(true), appStates());
        controller.pause().stop();
        assertEquals(List.of(true, false), appStates());
        controller.restart().resume();
        assertEquals(List.of(true, false, true), appStates());
        // After an extra start, the next pause and stop add no event, so inactive is reported only
        // for a stop that balances every start.
        controller.start();
        controller.pause().stop();
        assertEquals(List.of(true, false, true), appStates());
    }

    @Test
    public void watchdogPausesResumesAndCancelsWithTheActivity() throws Exception {
        start(null);
        watch();
        // While paused, time well past the timeout causes no rollback; after resume a full timeout
        // triggers one.
        controller.pause();
        idle(AndroidHotUpdateStore.WATCHDOG_TIMEOUT_MS + 1000);
        assertNull(rollbackReason());
        controller.resume();
        idle(AndroidHotUpdateStore.WATCHDOG_TIMEOUT_MS);
        assertEquals("ready_timeout", rollbackReason());

        watch();
        // Clears the earlier reason so the last check sees only a new rollback.
        AndroidHotUpdateStore.prefs(activity).edit().remove("lastRollbackReason").commit();
        // Destroying the activity cancels the armed watchdog, so no rollback follows.
        controller.pause().stop().destroy();
        idle(AndroidHotUpdateStore.WATCHDOG_TIMEOUT_MS + 1000);
        assertNull(rollbackReason());
    }

    @Test
    public void pendingCallSurvivesRecreation() throws Exception {
        start(null);
        // The call is both placed in bridge.y and saved by the plugin, and only then do its plugin
        // id and method go into the saved state.
        PluginCall call = new PluginCall(activity.bridge.q, "Recorder", "7", "pick", new JSObject("{\"kind\":\"photo\"}"));
        activity.bridge.y = call;
        activity.bridge.v.get("Recorder").g.saveCall(call);
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        assertEquals("Recorder", saved.getString("capacitorLastActivityPluginId"));
        assertEquals("pick", saved.getString("capacitorLastActivityPluginMethod"));

        // Recreation restores the call with its method and options and hands the plugin its saved
        // bundle. Result 42 reaches the plugin with the method name, and then the call is
        // released.
        start(saved);
        assertEquals("pick", activity.bridge.y.d);
        assertEquals("photo", activity.bridge.y.getString("kind", null));
        assertEquals(saved.getBundle("capacitorLastPluginCallBundle").toString(), RecordingPlugin.restored.toString());
        activity.onActivityResult(42, 1, null);
        assertTrue(RecordingPlugin.events.contains("result 42 pick"));
        assertNull(activity.bridge.y);
    }

    @Test
    public void savedCallBranches() throws Exception {
        Bundle saved = new Bundle();
        saved.putString("capacitorLastActivityPluginId", "Recorder");
        saved.putString("capacitorLastActivityPluginMethod", "pick");
        // Options that are not JSON restore no call, yet the plugin still gets its bundle back.
        saved.putString("capacitorLastPluginCallOptions", "not json");
        saved.putBundle("capacitorLastPluginCallBundle", new Bundle());
        start(saved);
        assertNull(activity.bridge.y);
        assertTrue(RecordingPlugin.restored != null);

        RecordingPlugin.restored = null;
        // An unknown plugin id still restores the call, but no plugin is given a bundle.
        saved.putString("capacitorLastActivityPluginId", "Missing");
        saved.putString("capacitorLastPluginCallOptions", "{}");
        start(saved);
        assertEquals("Missing", activity.bridge.y.b);
        assertNull(RecordingPlugin.restored);

        // A call set on bridge.y but never passed to saveCall is not written to the saved state.
        activity.bridge.y = new PluginCall(activity.bridge.q, "Recorder", "8", "pick", new JSObject());
        Bundle out = new Bundle();
        controller.saveInstanceState(out);
        assertFalse(out.containsKey("capacitorLastActivityPluginId"));
    }

    @Test
    public void resultsThatNoPluginClaimsSkipThePlugins() throws Exception {
        start(null);
        activity.onActivityResult(7, 1, null);
        activity.onRequestPermissionsResult(7, new String[] {"android.permission.CAMERA"}, new int[] {0});
        activity.onActivityResult(42, 1, null);
        // subList(3) skips newIntent, start and resume. Request code 7 reaches no plugin, and only
        // code 42 is delivered, with no method name.
        assertEquals(List.of("result 42 null"), RecordingPlugin.events.subList(3, RecordingPlugin.events.size()));
    }

    @Test
    public void safeAreaInsetsReachThePageInCssPixels() throws Exception {
        start(null);
        View decor = activity.getWindow().getDecorView();
        // hdpi makes the density 1.5, so device pixels divide by 1.5: top 63 gives 42, bottom 42
        // gives 28, and left 15 from the cutout gives 10.
        WindowInsets insets = new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 63, 0, 42))
            .setInsets(WindowInsets.Type.displayCutout(), Insets.of(15, 0, 0, 0)).build();
        decor.dispatchApplyWindowInsets(insets);
        assertEquals(1, safeAreaScripts("'--safe-area-inset-top','42.00px'", "'--safe-area-inset-bottom','28.00px'",
            "'--safe-area-inset-left','10.00px'", "'--safe-area-inset-right','0.00px'"));
        // Identical insets send no second script.
        decor.dispatchApplyWindowInsets(insets);
        assertEquals(1, safeAreaScripts("'--safe-area-inset-top','42.00px'"));
        // A finished page load forgets the cached insets, so the same values are sent again.
        shadowOf(activity.bridge.webView).getWebViewClient().onPageFinished(activity.bridge.webView, "https://localhost/");
        assertEquals(2, safeAreaScripts("'--safe-area-inset-top','42.00px'"));
    }

    @Test
    public void firstTouchUpKeepsTheScreenOn() {
        start(null);
        // A touch down leaves the flag clear; only the following up sets keep-screen-on.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void pageHapticsRunOnTheUiThread() throws Exception {
        start(null);
        HapticsJavascriptInterface haptics = (HapticsJavascriptInterface)
            shadowOf(activity.bridge.webView).getJavascriptInterface("__teldavelAndroidHaptics");
        // impact is called off the main thread. Nothing is performed (-1) until the main looper
        // runs the posted task.
        Thread page = new Thread(haptics::impact);
        page.start();
        page.join();
        View decor = activity.getWindow().getDecorView();
        assertEquals(-1, shadowOf(decor).lastHapticFeedbackPerformed());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(decor).lastHapticFeedbackPerformed() != -1);
    }

    private void start(Bundle saved) {
        controller = Robolectric.buildActivity(FundActivity.class, new Intent(Intent.ACTION_MAIN));
        // The plugin is added before create so the bridge registers it with the others.
        controller.get().pendingPlugins.add(RecordingPlugin.class);
        RecordingPlugin.events.clear();
        controller.create(saved).start().postCreate(saved).resume().visible();
        activity = controller.get();
        activity.bridge.m = new s_2() {
            public void handleStart() { cordova.add("start"); }
            public void handleStop() { cordova.add("stop"); }
            public void handlePause(boolean keepRunning) { cordova.add("pause"); }
            public void handleResume(boolean keepRunning) { cordova.add("resume"); }
            public void handleDestroy() { cordova.add("destroy"); }
            public void onNewIntent(Intent intent) { cordova.add("newIntent " + intent.getAction()); }
        };
        // Drains the callbacks posted during startup before a test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Boolean> appStates() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<Boolean> states = new ArrayList<>();
        for (JSONObject message : Page.messages()) {
            if ("appStateChange".equals(message.optString("eventName"))) {
                states.add(message.getJSONObject("data").getBoolean("isActive"));
            }
        }
        return states;
    }

    private void watch() {
        // A pending version is stored before the watchdog is armed for the same version, which
        // gives a rollback something to act on.
        AndroidHotUpdateStore.prefs(activity).edit().putString("pendingVersion", "1.1.0").commit();
        AndroidHotUpdateStore.armWatchdog(activity.bridge, activity, "1.1.0");
    }

    private String rollbackReason() {
        return AndroidHotUpdateStore.prefs(activity).getString("lastRollbackReason", null);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static int safeAreaScripts(String... parts) {
        // Counts the scripts that contain every given fragment.
        int count = 0;
        for (String script : RecordingWebView.scripts) {
            boolean all = true;
            for (String part : parts) {
                all &= script.contains(part);
            }
            count += all ? 1 : 0;
        }
        return count;
    }
}
