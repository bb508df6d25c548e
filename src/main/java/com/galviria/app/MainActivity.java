/*
 * Starts a shared local stream proxy when the activity is created and publishes its port to page
 * JavaScript as window.__STREAM_PROXY_PORT__, both when each page starts loading and again on
 * every onStart. It also exposes an object the page can call to request a screen orientation, and
 * changes WebView settings for mixed content and file URL access. The proxy is started before the
 * page listener is registered, so the port value read later comes from the bound server.
 */
package com.galviria.app;

import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.io.IOException;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start the local stream proxy immediately
        try {
            // getInstance builds the server with port 0, so start lets the system pick a free
            // port. If start throws, the stack trace is printed and the activity still finishes
            // creating.
            StreamProxyServer.getInstance().start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Each page that starts gets the port too
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(android.webkit.WebView webView) {
                // onPageStarted fires for each navigation, so later pages also get the variable;
                // with a port of 41234 the script is "window.__STREAM_PROXY_PORT__ = 41234;".
                webView.evaluateJavascript("window.__STREAM_PROXY_PORT__ = " + StreamProxyServer.getInstance().getListeningPort() + ";", null);
            }
        });

        // Enable WebView JavaScript interface for orientation control
        getBridge().getWebView().post(() -> {
            android.webkit.WebView webView = getBridge().getWebView();
            // Page code reaches this object as window.OrientationBridge, and under WebView rules
            // it appears only after the next page load.
            webView.addJavascriptInterface(new OrientationBridge(), "OrientationBridge");

            // Allow HTTPS pages to load HTTP media
            android.webkit.WebSettings webSettings = webView.getSettings();
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
            webSettings.setAllowFileAccessFromFileURLs(true);
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Inject the proxy port into the page
        int port = StreamProxyServer.getInstance().getListeningPort();
        // Runs each time the activity comes back to the foreground, setting the variable in the
        // page that is already loaded.
        getBridge().getWebView().evaluateJavascript("window.__STREAM_PROXY_PORT__ = " + port + ";", null);
    }

    private class OrientationBridge {
        @JavascriptInterface
        public void setOrientation(String orientation) {
            // JavascriptInterface methods are called on a WebView background thread, so the
            // orientation request is posted to the UI thread.
            runOnUiThread(() -> {
                // Matching is exact and case-sensitive; any other string sets
                // SCREEN_ORIENTATION_UNSPECIFIED.
                if (orientation.equals("landscape")) {
                    setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else if (orientation.equals("portrait")) {
                    setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            });
        }
    }
}
