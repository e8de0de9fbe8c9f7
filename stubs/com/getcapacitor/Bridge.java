/*
 * Stand-in for Capacitor's Bridge. It registers the plugin classes and instances, serves the app
 * from a WebViewLocalServer at https://localhost/ through its WebViewClient, tells the
 * WebViewListeners when a page has loaded, and owns the thread that plugin calls run on. The short
 * fields are the members that FundActivity reads and writes.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.HandlerThread;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.emoji2.text.d_2;
import androidx.emoji2.text.t_2;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.cordova.MockCordovaInterfaceImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import l1.i0_2;
import l1.p_2;
import l1.s_2;

public class Bridge {
    public static final String APP_URL = "https://localhost/";

    public final Activity activity;
    public final WebView webView;
    public final WebViewLocalServer localServer;
    /** Plugin id to handle, in registration order. */
    public final Map<String, g0_2> v = new LinkedHashMap<>();
    /** Cordova web view, set by the activity. */
    public s_2 m;
    /** Cordova preferences. */
    public final p_2 n;
    /** App state that the App plugin listens to. */
    public final a_2 p = new a_2();
    /** Thread on which plugin methods run. */
    public final HandlerThread r = new HandlerThread("CapacitorPlugins");
    public final MockCordovaInterfaceImpl l;
    /** Call waiting for an activity result, restored after the activity was recreated. */
    public PluginCall y;
    public final MessageHandler q;
    /** Listeners told when a page has finished loading. */
    public ArrayList<WebViewListener> A = new ArrayList<>();

    public Bridge(
        Activity activity,
        t_2 serverPath,
        WebView webView,
        List<Class<? extends Plugin>> initialPlugins,
        List<Plugin> pluginInstances,
        MockCordovaInterfaceImpl cordovaInterface,
        i0_2 pluginManager,
        p_2 preferences
    ) {
        this.activity = activity;
        this.webView = webView;
        this.l = cordovaInterface;
        this.n = preferences;
        r.start();
        localServer = new WebViewLocalServer(activity);
        if (serverPath != null) {
            localServer.isAsset = false;
            localServer.basePath = serverPath.a;
        }
        localServer.createHostingDetails();
        q = new MessageHandler(this, webView);
        for (Class<? extends Plugin> pluginClass : initialPlugins) {
            try {
                registerPlugin(pluginClass.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | h0_2 e) {
                d_2.e("Unable to load plugin " + pluginClass.getName(), e);
            }
        }
        for (Plugin plugin : pluginInstances) {
            try {
                registerPlugin(plugin);
            } catch (h0_2 e) {
                d_2.e("Unable to load plugin " + plugin.getClass().getName(), e);
            }
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return localServer.shouldInterceptRequest(request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                for (WebViewListener listener : A) {
                    listener.onPageLoaded(view);
                }
            }
        });
        webView.loadUrl(APP_URL);
    }

    private void registerPlugin(Plugin plugin) throws h0_2 {
        CapacitorPlugin annotation = plugin.getClass().getAnnotation(CapacitorPlugin.class);
        if (annotation == null) {
            throw new h0_2("No @CapacitorPlugin annotation on " + plugin.getClass().getName());
        }
        plugin.bridge = this;
        plugin.id = annotation.name();
        v.put(annotation.name(), new g0_2(plugin, annotation));
        plugin.load();
        d_2.c("Registering plugin instance: " + annotation.name());
    }

    /** The plugin that declared requestCode in its annotation, or null. */
    public g0_2 c(int requestCode) {
        for (g0_2 handle : v.values()) {
            for (int code : handle.f.requestCodes()) {
                if (code == requestCode) {
                    return handle;
                }
            }
        }
        return null;
    }

    /** Serves the app from a folder on disk and reloads it. */
    public void setServerBasePath(String path) {
        localServer.isAsset = false;
        localServer.basePath = path;
        localServer.createHostingDetails();
        webView.post(() -> webView.loadUrl(APP_URL));
    }
}
