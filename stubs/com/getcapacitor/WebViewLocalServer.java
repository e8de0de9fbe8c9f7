/*
 * Stand-in for Capacitor's WebViewLocalServer: answers the WebView's requests for
 * https://localhost/ from the APK assets under basePath, or from the folder basePath on disk.
 * Changes to isAsset and basePath take effect when createHostingDetails() is called.
 */
package com.getcapacitor;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public class WebViewLocalServer {
    private final Context context;
    public boolean isAsset = true;
    public String basePath = "public";
    private boolean hostingAssets;
    private String hostingRoot;

    public WebViewLocalServer(Context context) {
        this.context = context;
    }

    public void createHostingDetails() {
        hostingAssets = isAsset;
        hostingRoot = basePath;
    }

    /** The response for a request to the local host, or null to let the WebView load it. */
    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        Uri url = request.getUrl();
        if (!"localhost".equals(url.getHost())) {
            return null;
        }
        String path = url.getPath() == null ? "" : url.getPath().replaceFirst("^/+", "");
        if (path.isEmpty() || path.endsWith("/")) {
            path += "index.html";
        }
        try {
            InputStream data = hostingAssets
                ? context.getAssets().open(hostingRoot + "/" + path)
                : new FileInputStream(new File(hostingRoot, path));
            String mimeType = URLConnection.guessContentTypeFromName(path);
            return new WebResourceResponse(mimeType == null ? "application/octet-stream" : mimeType, "UTF-8", data);
        } catch (IOException e) {
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
        }
    }
}
