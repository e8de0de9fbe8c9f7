package app.teldavel.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Drives FundActivity as its WebView page would: loads pages and posts plugin calls. */
public final class Page {
    public final ActivityController<FundActivity> controller;
    public final FundActivity activity;
    public final WebView webView;

    public Page() {
        RecordingWebView.scripts.clear();
        controller = Robolectric.buildActivity(FundActivity.class).setup();
        activity = controller.get();
        webView = activity.bridge.webView;
        try {
            awaitOtaThreads();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** What the bridge's WebViewClient serves for a URL, or null when the request is not its own. */
    public String load(String url) throws IOException {
        WebResourceResponse response = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request(url));
        if (response == null || response.getData() == null) {
            return null;
        }
        try (InputStream in = response.getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Posts one JSON message to the MessageHandler and lets the plugin thread and UI run. */
    public void post(String message) {
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(message);
        settle();
    }

    /** The reply that reached the page for a call, as {success, data|error}. */
    public JSONObject call(String pluginId, String methodName, String options) throws Exception {
        return reply(send(pluginId, methodName, options));
    }

    /** Posts a call without waiting for its reply; returns its callback id. */
    public String send(String pluginId, String methodName, String options) throws JSONException {
        String callbackId = "cb" + RecordingWebView.scripts.size() + methodName;
        post(new JSONObject().put("pluginId", pluginId).put("methodName", methodName)
            .put("callbackId", callbackId).put("options", new JSONObject(options)).toString());
        return callbackId;
    }

    /** Waits up to 20 s (plugin worker threads run on their own) for the reply to a call. */
    public JSONObject reply(String callbackId) throws Exception {
        for (int i = 0; i < 2000; i++) {
            for (JSONObject message : messages()) {
                if (callbackId.equals(message.optString("callbackId"))) {
                    awaitOtaThreads();
                    return message;
                }
            }
            Thread.sleep(10);
            settle();
        }
        throw new AssertionError("No reply to " + callbackId + " in " + RecordingWebView.scripts);
    }

    /** Every fromNative message that reached the page, in order. */
    public static java.util.List<JSONObject> messages() throws JSONException {
        java.util.List<JSONObject> messages = new java.util.ArrayList<>();
        for (String script : RecordingWebView.scripts) {
            JSONObject message = fromNative(script);
            if (message != null) {
                messages.add(message);
            }
        }
        return messages;
    }

    /** Waits for the hot-update store's background file threads. */
    public static void awaitOtaThreads() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("jgb-ota")) {
                thread.join(10_000);
            }
        }
    }

    public void settle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(activity.bridge.r.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The message inside a window.Capacitor.fromNative(...) script, or null for other scripts. */
    public static JSONObject fromNative(String script) throws JSONException {
        String prefix = "window.Capacitor.fromNative(";
        return script.startsWith(prefix) ? new JSONObject(script.substring(prefix.length(), script.length() - 1)) : null;
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
