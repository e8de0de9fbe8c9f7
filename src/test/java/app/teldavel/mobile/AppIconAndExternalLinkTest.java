/*
 * Tests the NativeAppIcon and NativeExternalLink plugins through Page calls. The icon style is
 * checked both in the plugin's reply and in the enabled states of two launcher components,
 * MainActivity and DarkLauncher. URL opening is checked through the intents the shadow activity
 * records as started. In the fallback test, Robolectric resolves only the intents that have a
 * registered ResolveInfo.
 */
package app.teldavel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AppIconAndExternalLinkTest {
    private Page page;
    private PackageManager packageManager;

    @Before
    public void setUp() {
        page = new Page();
        packageManager = page.activity.getPackageManager();
    }

    @Test
    public void getStyleAnswersLightOnAFreshInstall() throws Exception {
        // With neither component changed, getStyle answers light.
        assertEquals("light", style());
    }

    @Test
    public void setStyleSwitchesTheLauncherAlias() throws Exception {
        ComponentName light = new ComponentName(page.activity, "app.teldavel.mobile.MainActivity");
        ComponentName dark = new ComponentName(page.activity, "app.teldavel.mobile.DarkLauncher");
        // Choosing dark enables the DarkLauncher component and disables MainActivity; choosing
        // light reverses both, and getStyle reads back what was set.
        assertEquals("dark", page.call("NativeAppIcon", "setStyle", "{\"style\":\"dark\"}").getJSONObject("data").getString("style"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(dark));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(light));
        assertEquals("dark", style());
        page.call("NativeAppIcon", "setStyle", "{\"style\":\"light\"}");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(light));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(dark));
        assertEquals("light", style());
    }

    @Test
    public void setStyleRejectsOtherStyles() throws Exception {
        // Matching is case-sensitive, so "Dark" fails like an unknown style or a missing one, and
        // the style stays light.
        for (String options : new String[] {"{\"style\":\"Dark\"}", "{\"style\":\"blue\"}", "{}"}) {
            JSONObject reply = page.call("NativeAppIcon", "setStyle", options);
            assertFalse(reply.getBoolean("success"));
            assertEquals("Invalid app icon style", reply.getJSONObject("error").getString("message"));
        }
        assertEquals("light", style());
    }

    @Test
    public void openExternalUrlOpensThePrimaryUrl() throws Exception {
        // Robolectric starts any intent here, so the geo URI opens directly as an ACTION_VIEW
        // intent for that exact URI.
        JSONObject reply = page.call("NativeExternalLink", "openExternalUrl", "{\"url\":\"geo:0,0?q=teldavel\"}");
        assertEquals("primary", reply.getJSONObject("data").getString("opened"));
        Intent opened = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("geo:0,0?q=teldavel"), opened.getData());
    }

    @Test
    public void openExternalUrlFallsBackToHttpsOrRejects() throws Exception {
        // checkActivities(true) makes starting an unresolvable intent fail, so the market URL
        // cannot open and only the registered https fallback can.
        shadowOf(page.activity.getApplication()).checkActivities(true);
        String fallback = "https://app-site.example/download";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(fallback));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        // A browser is registered for exactly the fallback's view intent.
        shadowOf(packageManager).addResolveInfoForIntent(view, browser);

        assertEquals("fallback", openExternal("market://details?id=app", fallback).getJSONObject("data").getString("opened"));
        assertEquals(Uri.parse(fallback), shadowOf(page.activity).getNextStartedActivity().getData());
        // A missing fallback, an http fallback and an https URL with no host all fail with the
        // same message.
        for (String unusable : new String[] {null, "http://app-site.example/download", "https://"}) {
            JSONObject reply = openExternal("market://details?id=app", unusable);
            assertFalse(reply.getBoolean("success"));
            assertEquals("Cannot open external URL", reply.getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void openExternalUrlRejectsInvalidUrls() throws Exception {
        // Refused inputs: javascript, file, intent and content schemes; uppercase TEL; empty or
        // blank strings; text with no scheme; a scheme containing an underscore; and null. None
        // may start an activity.
        for (String url : new String[] {"javascript:alert(1)", "file:///sdcard/a", "intent://x#Intent;end", "TEL:123",
                "content://x", "", "   ", "example.com/page", "a_b:x", null}) {
            JSONObject reply = openExternal(url, "https://app-site.example/");
            assertFalse(url, reply.getBoolean("success"));
            assertEquals("Invalid external URL", reply.getJSONObject("error").getString("message"));
        }
        assertEquals(null, shadowOf(page.activity).getNextStartedActivity());
    }

    private JSONObject openExternal(String url, String fallbackUrl) throws Exception {
        JSONObject options = new JSONObject();
        // JSONObject.put with a null value removes the key, so a null url or fallbackUrl is sent
        // as an absent option.
        options.put("url", url);
        options.put("fallbackUrl", fallbackUrl);
        return page.call("NativeExternalLink", "openExternalUrl", options.toString());
    }

    private String style() throws Exception {
        return page.call("NativeAppIcon", "getStyle", "{}").getJSONObject("data").getString("style");
    }
}
