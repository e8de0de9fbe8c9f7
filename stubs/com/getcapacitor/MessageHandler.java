/*
 * Stand-in for Capacitor's MessageHandler: the "androidBridge" JavaScript interface. Page scripts
 * post {pluginId, methodName, callbackId, options}; the matching @PluginMethod runs on the
 * bridge's plugin thread, and replies and plugin events go back to the page through
 * window.Capacitor.fromNative(...) on the UI thread.
 */
package com.getcapacitor;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.emoji2.text.d_2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageHandler {
    private final Bridge bridge;
    private final WebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler pluginHandler;

    public MessageHandler(Bridge bridge, WebView webView) {
        this.bridge = bridge;
        this.webView = webView;
        this.pluginHandler = new Handler(bridge.r.getLooper());
        webView.addJavascriptInterface(this, "androidBridge");
    }

    /**
     * This stub treats every message as a plugin call, unlike Capacitor's handler, which also
     * sends messages of type "cordova" to Cordova plugins and logs messages of type "js.error".
     */
    @JavascriptInterface
    public void postMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            JSONObject options = json.optJSONObject("options");
            PluginCall call = new PluginCall(
                this,
                json.getString("pluginId"),
                json.getString("callbackId"),
                json.getString("methodName"),
                new JSObject(options == null ? "{}" : options.toString())
            );
            pluginHandler.post(() -> callPluginMethod(call));
        } catch (JSONException e) {
            d_2.e("Invalid message from the page", e);
        }
    }

    private void callPluginMethod(PluginCall call) {
        g0_2 handle = bridge.v.get(call.b);
        if (handle == null) {
            call.reject("Plugin " + call.b + " is not registered", "UNIMPLEMENTED", null);
            return;
        }
        try {
            Method method = handle.g.getClass().getMethod(call.d, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new NoSuchMethodException(call.d);
            }
            method.invoke(handle.g, call);
        } catch (NoSuchMethodException e) {
            call.reject("Method " + call.d + " is not implemented by " + call.b, "UNIMPLEMENTED", null);
        } catch (InvocationTargetException | IllegalAccessException e) {
            Throwable cause = e.getCause() == null ? e : e.getCause();
            d_2.e("Plugin method failed", cause);
            call.reject(String.valueOf(cause.getMessage()), null, cause instanceof Exception ? (Exception) cause : null);
        }
    }

    void sendResponse(PluginCall call, JSObject data, JSObject error) {
        JSObject message = new JSObject();
        message.put("callbackId", call.callbackId);
        message.put("pluginId", call.b);
        message.put("methodName", call.d);
        message.put("success", error == null);
        message.put(error == null ? "data" : "error", error == null ? data : error);
        toPage(message);
    }

    void sendEvent(String pluginId, String eventName, JSObject data) {
        JSObject message = new JSObject();
        message.put("pluginId", pluginId);
        message.put("eventName", eventName);
        message.put("data", data);
        toPage(message);
    }

    private void toPage(JSObject message) {
        String script = "window.Capacitor.fromNative(" + message + ")";
        mainHandler.post(() -> webView.evaluateJavascript(script, null));
    }
}
