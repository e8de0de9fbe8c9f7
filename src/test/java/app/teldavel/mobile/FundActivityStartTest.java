/*
 * Boots FundActivity through Page and checks that the start URL serves the built-in web assets and
 * that the App, NativeExternalLink, AndroidHotUpdate and NativeAppIcon plugins are registered.
 */
package app.teldavel.mobile;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class FundActivityStartTest {
    @Test
    public void startServesBuiltinAssetsAndRegistersPlugins() throws Exception {
        Page page = new Page();
        assertTrue(page.load(page.webView.getUrl()).contains("Built-in web assets."));
        assertTrue(page.activity.bridge.v.keySet().containsAll(
            java.util.List.of("App", "NativeExternalLink", "AndroidHotUpdate", "NativeAppIcon")));
    }
}
