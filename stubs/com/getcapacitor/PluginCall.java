/*
 * Stand-in for Capacitor's PluginCall: one call from the page with its options, answered once
 * through the MessageHandler. b is the plugin id and d the method name.
 */
package com.getcapacitor;

public class PluginCall {
    private final MessageHandler messageHandler;
    public final String b;
    public final String callbackId;
    public final String d;
    public final JSObject data;

    public PluginCall(MessageHandler messageHandler, String pluginId, String callbackId, String methodName, JSObject data) {
        this.messageHandler = messageHandler;
        this.b = pluginId;
        this.callbackId = callbackId;
        this.d = methodName;
        this.data = data;
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        messageHandler.sendResponse(this, result, null);
    }

    public void reject(String message, String code, Exception exception) {
        JSObject error = new JSObject();
        error.put("message", message);
        error.put("code", code);
        messageHandler.sendResponse(this, null, error);
    }
}
