package app.teldavel.mobile;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app under Robolectric (README: the start command). Prints the page served for the
 * loaded URL and the registered plugins, then posts each line of the file named by -Dcalls to the
 * MessageHandler and prints every reply and event that reached the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Page page = new Page();
        System.out.println("Served " + page.webView.getUrl() + ":\n" + page.load(page.webView.getUrl()));
        System.out.println("Plugins: " + page.activity.bridge.v.keySet());
        String calls = System.getProperty("calls");
        if (calls != null) {
            for (String line : Files.readAllLines(Path.of(calls))) {
                if (!line.isBlank()) {
                    System.out.println("> " + line);
                    page.post(line);
                }
            }
        }
        for (String script : RecordingWebView.scripts) {
            System.out.println("< " + script);
        }
    }
}
